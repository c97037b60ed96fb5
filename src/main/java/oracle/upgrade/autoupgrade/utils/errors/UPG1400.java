/*
 * Abort-type exception for a database upgrade that failed with errors.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database upgrade failed with errors")
public class UPG1400 extends AutoUpgAbortException
{
    public UPG1400() {}
    /**
     * Passes a caller-specific message to the base class.
     */
    public UPG1400(String customMsg) {
        super(customMsg);
    }
    public UPG1400(Throwable cause, String customMsg) {
        // Passes the cause and the custom message, with null for the middle argument.
        super(cause, null, customMsg);
    }
}
