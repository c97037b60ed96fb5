/*
 * Rerun exception for a failed tnsnames.ora copy in postupgrade, always built with its underlying
 * cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error copying tnsnames.ora file in postupgrade")
public class UPG1506 extends AutoUpgRerunException {
    public UPG1506(Throwable cause) {
        super(cause);
    }

}
