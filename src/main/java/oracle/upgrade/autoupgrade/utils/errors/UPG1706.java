/*
 * Abort exception for a failure starting a service during drain, created bare or with a noteId
 * passed to the parent.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error starting service during drain, review log files")
public class UPG1706 extends AutoUpgAbortException {
    public UPG1706() {
    }

    public UPG1706(String noteId) {
        super(noteId);
    }
}
