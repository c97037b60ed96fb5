package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Status types that will be updated for each stage event.
 */
public enum ProgressStatus {
    STARTED(0),
    RUNNING(1),
    ABORTED(2),
    SKIPPED(3),
    FINISHED(4),
    ERROR(5);


    private int val;

    ProgressStatus(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
