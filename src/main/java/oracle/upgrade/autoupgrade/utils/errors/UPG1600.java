package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Error copying the pfile during an UPGRADE mode job
 */

@AutoUpgExceptionMsg(msg = "Error copying the pfile during an UPGRADE mode job")
public class UPG1600 extends AutoUpgAbortException {
    public UPG1600(Throwable cause, String noteId) {
        super(cause, null, noteId);
    }
}
