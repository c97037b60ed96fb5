/*
 * Abort exception for an instance that cannot be stopped, built only from a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to stop current instance")
public class UPG3109 extends AutoUpgAbortException {
    public UPG3109(String customMsg) {
        super(customMsg);
    }
}
