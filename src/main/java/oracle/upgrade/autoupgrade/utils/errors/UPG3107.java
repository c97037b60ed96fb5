/*
 * Abort exception for spfile information that cannot be updated on CRS.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to update spfile information on CRS")
public class UPG3107 extends AutoUpgAbortException {
    public UPG3107(Throwable e, String customMsg) {
        // Needs both a cause and text, and passes the message values as null.
        super(e, null, customMsg);
    }
}
