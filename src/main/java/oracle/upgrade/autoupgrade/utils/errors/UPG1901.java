/*
 * Abort exception for a user-defined preupgrade action that fails.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error during user-defined preupgrade action")
public class UPG1901 extends AutoUpgAbortException {
    /**
     * Hands the action's failure to the superclass as the cause.
     */
    public UPG1901(Throwable e) {
        super(e);
    }
}
