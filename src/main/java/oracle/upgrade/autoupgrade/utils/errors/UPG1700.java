package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Error while generating the Windows services content
 */

@AutoUpgExceptionMsg(msg = "Error generating Windows services in drain module")
public class UPG1700 extends AutoUpgAbortException {
}
