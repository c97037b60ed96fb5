/*
 * Abort exception for a failed downgrade of RAC database source binaries on CRS; a custom message
 * is required.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to downgrade RAC database source binaries on CRS")
public class UPG3110 extends AutoUpgAbortException {
    public UPG3110(String customMsg) {
        super(customMsg);
    }
}
