/*
 * Enumerates the two check sets, PREUPGRADE and AUTOUPGRADE.
 */
package oracle.upgrade.commons.dbinspector.tools;

/**
 * Set of checks used in the application.
 */
public enum ChecksSet {
    PREUPGRADE,
    AUTOUPGRADE
}
