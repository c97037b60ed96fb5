/*
 * Abort exception for a failed run of the approot_to_pdb.sql script, built only from a custom
 * message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error running approot_to_pdb.sql script")
public class UPG3010 extends AutoUpgAbortException {
    public UPG3010(String customMsg) {
        super(customMsg);
    }
}
