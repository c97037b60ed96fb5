/*
 * Abort exception for a GRP that cannot be dropped.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to drop GRP")
public class UPG2001 extends AutoUpgAbortException {
    /**
     * This is the only constructor, so callers must pass a cause.
     */
    public UPG2001(Throwable e) {
        super(e);
    }
}
