/*
 * Abort exception for a failed service deletion during drain, created bare or with a noteId passed
 * to the parent.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error deleting service during drain, review log files")
public class UPG1702 extends AutoUpgAbortException {
    public UPG1702() {
    }

    public UPG1702(String noteId) {
        super(noteId);
    }
}
