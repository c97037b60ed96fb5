package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * An error occurred while trying to copy the listener.ora
 */

@AutoUpgExceptionMsg(msg = "Error copying listener.ora file in postupgrade")
public class UPG1505 extends AutoUpgRerunException {
    public UPG1505(Throwable cause) {
        super(cause);
    }

}
