package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 *  The PDB upgrade failed with errors
 */

@AutoUpgExceptionMsg(msg = "PDB upgrade failed with errors")
public class UPG1417 extends AutoUpgAbortException {
}
