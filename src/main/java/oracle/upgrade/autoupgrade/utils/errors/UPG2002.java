/*
 * Abort exception for a failed GRP restoration, built from nothing, from a cause or from caller
 * text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Restoration of the GRP failed")
public class UPG2002 extends AutoUpgAbortException {
    public UPG2002() {
    }

    public UPG2002(Throwable e) {
        super(e);
    }

    /**
     * Passes caller text instead of a cause.
     */
    public UPG2002(String customMsg) {
        super(customMsg);
    }
}
