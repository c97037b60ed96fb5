/*
 * Abort exception for a failed upgrade of a RAC database on CRS, built only from a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to upgrade RAC database on CRS")
public class UPG3106 extends AutoUpgAbortException {
    public UPG3106(String customMsg) {
        super(customMsg);
    }
}
