package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 *  When it is not possible to open the database in normal mode, we get this exception
 */

@AutoUpgExceptionMsg(msg = "Unable to open database in normal mode")
public class UPG1410 extends AutoUpgAbortException {
}
