/*
 * Abort exception for a pluggable database that could not be created; callers must supply a custom
 * message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Could not create pluggable database")
public class UPG3004 extends AutoUpgAbortException {
    public UPG3004(String customMsg) {
        super(customMsg);
    }
}
