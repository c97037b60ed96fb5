package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Exception raised while trying to read error properties
 */

@AutoUpgExceptionMsg(msg = "Error reading the error properties file")
public class UPG1601 extends AutoUpgAbortException {

}
