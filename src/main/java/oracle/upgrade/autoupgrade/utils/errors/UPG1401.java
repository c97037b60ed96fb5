/*
 * Abort-type exception for a failure opening the database for upgrade in the target home.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Opening database for upgrade in the target home failed")
public class UPG1401 extends AutoUpgAbortException
{
    public UPG1401() {}
    /**
     * Passes a caller-specific message to the base class.
     */
    public UPG1401(String customMsg) {
        super(customMsg);
    }
}
