/*
 * Abort exception for a pdb found closed or in restricted mode after noncdb_to_pdb.sql runs.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "After running noncdb_to_pdb.sql, the pdb was closed or was opened in restricted mode")
public class UPG3009 extends AutoUpgAbortException {
    /**
     * Caller text is the only input accepted.
     */
    public UPG3009(String customMsg) {
        super(customMsg);
    }
}
