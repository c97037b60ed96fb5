/*
 * Abort exception for a failed database command on PDB$SEED.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Not possible to make changes in PDB$SEED
 */

@AutoUpgExceptionMsg(msg = "Error executing a database command for PDB$SEED")
public class UPG1603 extends AutoUpgAbortException {
    /**
     * Forwards cause and noteId to the parent, filling its middle argument with null.
     */
    public UPG1603(Throwable cause, String noteId) {
        super(cause, null, noteId);
    }
}
