/*
 * Three plain constants with no fields or methods of their own.
 */
package oracle.upgrade.commons.pojos.tracing;

public enum Operation {
    EXECUTING,
    PREPARING,
    STOPPED
}
