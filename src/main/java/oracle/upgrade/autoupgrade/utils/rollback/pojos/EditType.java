package oracle.upgrade.autoupgrade.utils.rollback.pojos;

/**
 * The 3 options to edit a file
 */
public enum EditType {

    /**
     * Adding one line
     */
    ADD,
    /**
     * Removing one line
     */
    REMOVE,
    /**
     * Removing and adding a line
     */
    REPLACE

}
