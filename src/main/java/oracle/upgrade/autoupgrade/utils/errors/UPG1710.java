package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 *  Error happened during a PDB operation in drain
 */
@AutoUpgExceptionMsg(msg = "Error during PDB operation in drain")
public class UPG1710 extends AutoUpgAbortException {
}
