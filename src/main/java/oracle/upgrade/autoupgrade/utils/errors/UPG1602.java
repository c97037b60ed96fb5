package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Exception thrown when somebody forced the killing of the job
 */

@AutoUpgExceptionMsg(msg = "Job killed")
public class UPG1602 extends AutoUpgAbortException {
    public UPG1602(Throwable cause, String noteId) {
        super(cause, null, noteId);
    }
}
