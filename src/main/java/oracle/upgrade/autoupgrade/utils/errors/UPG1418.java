package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 *  The database upgrade failed
 */

@AutoUpgExceptionMsg(msg = "Database upgrade failed; review the upgrade log files")
public class UPG1418 extends AutoUpgAbortException {
}
