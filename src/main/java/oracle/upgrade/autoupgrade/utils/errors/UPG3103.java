/*
 * Abort exception for a RAC database that could not be disabled; the custom message is optional.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to disable RAC database")
public class UPG3103 extends AutoUpgAbortException {
    public UPG3103() {
    }

    public UPG3103(String customMsg) {
        super(customMsg);
    }
}
