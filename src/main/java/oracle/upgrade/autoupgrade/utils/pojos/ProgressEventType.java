package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Progress events generated for :
 * <ol>
 * <li>Common events such as start and aborted
 * <li>Pre upgrade events such as checks and fixups
 * <li>Status reporting json file
 * </ol>
 */
public enum ProgressEventType {
    COMMONEVENT(0),
    UPDATEPERCENTAGE(1),
    WRITEJSONFILE(2),
    SETJOBNO(3),
    SETJOBSTAGEQUEUE(4),
    RESUMEPROGRESS(5),
    CHECKSTART(101),
    CHECKFINSH(102),
    CHECKFAILED(103),
    CHECKEXECUTIONERROR(104),
    FIXUPSTART(201),
    FIXUPFINSH(202),
    FIXUPEXECUTIONERROR(203),
    WRITESTATUSJSON(301);
    private int val;

    ProgressEventType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
