/*
 * Abort exception raised when recreating the final spfile fails, wrapping the cause of that
 * failure.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 *  Error in recreate spfile
 */
@AutoUpgExceptionMsg(msg = "Error recreating the final spfile")
public class UPG1517 extends AutoUpgAbortException {
    public UPG1517(Throwable cause) {
        super(cause);
    }
}
