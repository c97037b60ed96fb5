/*
 * Abort exception for a failed service creation during drain, created bare or with a noteId passed
 * to the parent.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error creating service during drain, review log files")
public class UPG1703 extends AutoUpgAbortException {
    public UPG1703() {
    }

    public UPG1703(String noteId) {
        super(noteId);
    }
}
