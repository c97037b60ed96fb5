package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Error in shutdown and startup
 */

@AutoUpgExceptionMsg(msg = "Error restarting the database")
public class UPG1516 extends AutoUpgAbortException {
}
