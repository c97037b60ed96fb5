/*
 * Abort exception for an environment variable that cannot be set in srvctl.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to set {0} environmental variable in srvctl")
public class UPG3115 extends AutoUpgAbortException {
    public UPG3115(Throwable e, Object... values) {
        // Forwards the cause and values with no custom message; the annotated text has one {0}
        // slot.
        super(e, values, null);
    }
}
