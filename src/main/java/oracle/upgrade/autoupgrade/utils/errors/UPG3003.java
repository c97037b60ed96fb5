/*
 * Abort exception reporting plugin violations.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Plugin violations found")
public class UPG3003 extends AutoUpgAbortException {
    /**
     * This is the only constructor, so callers must supply text.
     */
    public UPG3003(String customMsg) {
        super(customMsg);
    }
}
