package oracle.upgrade.autoupgrade.utils.rollback.pojos;

/**
 * String data that will be unMerged from a file,
 * (so deleted from a file in normal mode).
 */
public interface UnMergable extends Undoable {

    /**
     * Returns how does the removal starts
     * @return starting mark
     */
    String startMark();

    /**
     * Returns how does the removal stops
     * @return end mark
     */
    String endMark();

}
