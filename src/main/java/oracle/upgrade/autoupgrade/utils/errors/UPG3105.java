/*
 * Abort exception for a RAC database that cannot be started, built only from a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to start RAC database")
public class UPG3105 extends AutoUpgAbortException {
    public UPG3105(String customMsg) {
        super(customMsg);
    }
}
