/*
 * Rerun exception for a failed sqlnet.ora copy in postupgrade, always built with its underlying
 * cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error copying sqlnet.ora file in postupgrade")
public class UPG1507 extends AutoUpgRerunException {
    public UPG1507(Throwable cause) {
        super(cause);
    }

}
