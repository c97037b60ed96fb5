package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * An error occurred while trying to copy the password files
 */

@AutoUpgExceptionMsg(msg = "Error copying the password files")
public class UPG1512 extends AutoUpgRerunException {
    public UPG1512(Throwable cause) {
        super(cause);
     }
}
