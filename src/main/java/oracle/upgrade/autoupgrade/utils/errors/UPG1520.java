/*
 * Abort exception for a failed oranfstab copy in postupgrade; its only constructor takes the
 * cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error copying oranfstab file in postupgrade")
public class UPG1520 extends AutoUpgAbortException {

    public UPG1520(Throwable cause) {
        super(cause);
    }

}
