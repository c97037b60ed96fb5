/*
 * Abort exception for a database state that cannot be validated before GRP restoration.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to validate proper database state to start GRP restoration")
public class UPG2003 extends AutoUpgAbortException {
    /**
     * Used when a check fails without an underlying exception.
     */
    public UPG2003() { super(); }

    public UPG2003(Throwable e) {
        super(e);
    }
}
