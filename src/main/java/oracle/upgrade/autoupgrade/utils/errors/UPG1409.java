package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 *  When it is not possible to open a pdb in normal mode, we get this exception
 */

@AutoUpgExceptionMsg(msg = "Unable to open pdb in normal mode")
public class UPG1409 extends AutoUpgAbortException {
}
