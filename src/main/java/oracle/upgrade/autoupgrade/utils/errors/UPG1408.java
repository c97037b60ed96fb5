package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 *  When it is not possible to open a pdb in upgrade mode, we get this exception
 */

@AutoUpgExceptionMsg(msg = "Unable to open pdb in upgrade mode")
public class UPG1408 extends AutoUpgAbortException {
}
