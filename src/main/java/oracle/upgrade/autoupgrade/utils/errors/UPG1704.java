/*
 * Abort exception for a failure commenting a service during drain; a noteId is always required.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error commenting service during drain, review log files")
    public class UPG1704 extends AutoUpgAbortException {
    public UPG1704(String noteId) {
        super(noteId);
    }
}
