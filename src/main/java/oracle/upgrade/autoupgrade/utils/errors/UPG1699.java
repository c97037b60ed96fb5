package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * No error definition could be found
 */

@AutoUpgExceptionMsg(msg = "Error finding error definition, contact Oracle Support")
public class UPG1699 extends AutoUpgAbortException {
}
