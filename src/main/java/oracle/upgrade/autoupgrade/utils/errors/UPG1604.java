/*
 * Abort exception for a failed database command, creatable empty or with a cause and noteId.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error executing a database command ")
public class UPG1604 extends AutoUpgAbortException {
    public UPG1604() {
    }

    public UPG1604(Throwable cause, String noteId) {
        super(cause, null, noteId);
    }
}
