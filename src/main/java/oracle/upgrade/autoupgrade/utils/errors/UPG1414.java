package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * The database compilation was interrupted
 */

@AutoUpgExceptionMsg(msg = "Database compilation interrupted")
public class UPG1414 extends AutoUpgAbortException {
}
