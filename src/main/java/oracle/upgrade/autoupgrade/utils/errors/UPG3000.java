/*
 * Abort exception for a failed noncdbtopdb task.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error executing noncdbtopdb task")
public class UPG3000 extends AutoUpgAbortException {
    public UPG3000() {
    }

    public UPG3000(Throwable e) {
        super(e);
    }

    /**
     * Passes the cause, null message values and the caller's text, so only the custom message
     * varies.
     */
    public UPG3000(Throwable e, String customMsg) {
        super(e, null, customMsg);
    }
}
