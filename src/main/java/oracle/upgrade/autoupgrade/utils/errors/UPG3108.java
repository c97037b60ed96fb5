/*
 * Abort exception for a RAC database that could not be enabled on CRS; a custom message is
 * required.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to enable RAC database on CRS")
public class UPG3108 extends AutoUpgAbortException {
    public UPG3108(String customMsg) {
        super(customMsg);
    }
}
