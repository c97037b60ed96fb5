/*
 * Abort exception for a failure stopping a service during drain, created bare or with a noteId
 * passed to the parent.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error stopping service during drain, review log files")
    public class UPG1707 extends AutoUpgAbortException {
    public UPG1707() {
    }

    public UPG1707(String noteId) {
        super(noteId);
    }
}
