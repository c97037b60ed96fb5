package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * The user tried to abort a job in a stage that does not support it
 */

@AutoUpgExceptionMsg(msg = "Unable to abort a job in a unsupported stage")
public class UPG1605 extends AutoUpgAbortException {
}
