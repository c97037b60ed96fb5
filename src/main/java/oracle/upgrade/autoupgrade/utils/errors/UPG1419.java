package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 *  The user aborted the upgrade or restored the database (ABORT/RESTORE command)
 */

@AutoUpgExceptionMsg(msg = "Database upgrade job has been killed, by abort or restore")
public class UPG1419 extends AutoUpgAbortException {
}
