package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Failed to determine version of database
 */

@AutoUpgExceptionMsg(msg = "Unable to determine database version; review the logs files")
public class UPG1608 extends AutoUpgAbortException {
}
