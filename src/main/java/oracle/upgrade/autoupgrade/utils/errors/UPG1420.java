/*
 * Abort exception for a failed attempt to enable local undo, built only from the underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 *  Enabling local undo failed
 */

@AutoUpgExceptionMsg(msg = "Enabling Local Undo failed")
public class UPG1420 extends AutoUpgAbortException {
    public UPG1420(Throwable cause) {
        super(cause);
    }
}
