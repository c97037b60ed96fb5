/*
 * Abort exception for a RAC database that cannot be shut down, built with or without a custom
 * message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to shutdown RAC database")
public class UPG3102 extends AutoUpgAbortException {
    public UPG3102() { super(); }

    public UPG3102(String customMsg) {
        super(customMsg);
    }
}
