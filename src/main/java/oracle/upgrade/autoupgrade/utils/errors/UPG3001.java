/*
 * Abort exception for a database that could not be described.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Could not describe the specified database")
public class UPG3001 extends AutoUpgAbortException {
    public UPG3001(Throwable e, String customMsg) {
        // Forwards the cause and the custom message, with null message values.
        super(e, null, customMsg);
    }
}
