/*
 * Abort exception for a RAC database that cannot start after its source binaries are downgraded on
 * CRS; a custom message is required.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to start RAC database after downgrade source binaries on CRS")
public class UPG3112 extends AutoUpgAbortException {
    public UPG3112(String customMsg) {
        super(customMsg);
    }
}
