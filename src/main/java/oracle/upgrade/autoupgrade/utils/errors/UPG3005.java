/*
 * Abort exception for a failed run of the noncdb_to_pdb.sql script, built only from a custom
 * message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error running noncdb_to_pdb.sql script")
public class UPG3005 extends AutoUpgAbortException {
    public UPG3005(String customMsg) {
        super(customMsg);
    }
}
