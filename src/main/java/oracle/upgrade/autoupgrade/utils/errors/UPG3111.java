/*
 * Abort exception for RAC database source binaries that could not be enabled on CRS; a custom
 * message is required.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to enable RAC database source binaries on CRS")
public class UPG3111 extends AutoUpgAbortException {
    public UPG3111(String customMsg) {
        super(customMsg);
    }
}
