/*
 * Four plain constants with no fields or methods of their own.
 */
package oracle.upgrade.commons.pojos.tracing;

/**
 * Enumeration showing the global status of the entry.
 */
public enum Status {
    ABORTED,
    ERROR,
    FINISHED,
    RUNNING;

}
