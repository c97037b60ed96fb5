/*
 * Abort exception for RAC services that cannot be listed, built only from a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to list RAC services")
public class UPG3100 extends AutoUpgAbortException {
    public UPG3100(String customMsg) {
        super(customMsg);
    }
}
