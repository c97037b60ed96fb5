/*
 * Lifecycle states of a task. isDone is true only for FINISHED and FAILED.
 */
package oracle.upgrade.commons.pojos;

public enum TaskState {
    QUEUED,
    PREPARING,
    IN_PROGRESS,
    FINISHED,
    FAILED;

    public boolean isDone() {
        return this == FINISHED || this == FAILED;
    }
}
