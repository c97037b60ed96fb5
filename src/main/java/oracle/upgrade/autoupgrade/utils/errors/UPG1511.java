package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * An error occurred during a user-defined postupgrade action
 */

@AutoUpgExceptionMsg(msg = "Error during user-defined postupgrade action")
public class UPG1511 extends AutoUpgRerunException {
    public UPG1511(Throwable cause) {
        super(cause);
    }
}
