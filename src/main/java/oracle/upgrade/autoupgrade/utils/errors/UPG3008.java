/*
 * Abort exception for an oratab entry of the source database that cannot be removed; it can be
 * built with or without a cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to remove the oratab entry of the source DB")
public class UPG3008 extends AutoUpgAbortException {
    public UPG3008() {
    }

    public UPG3008(Throwable e) {
        super(e);
    }
}
