package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 *  An error happened during the database compilations
 */

@AutoUpgExceptionMsg(msg = "Error during database compilations")
public class UPG1416 extends AutoUpgAbortException {
}
