/*
 * Result of comparing stages; isSameOrAfter treats SAME and AFTER alike.
 */
package oracle.upgrade.commons.pojos.tracing;

public enum StageOrder {
    AFTER,
    BEFORE,
    SAME;

    public boolean isSameOrAfter() {
        return this == SAME || this == AFTER;
    }
}
