package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * We are unable to query the database.
 */

@AutoUpgExceptionMsg(msg = "Unable to query database")
public class UPG1412 extends AutoUpgAbortException {
}
