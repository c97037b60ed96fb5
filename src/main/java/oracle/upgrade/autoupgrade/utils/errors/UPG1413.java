package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * An error occurred during upgrade
 */

@AutoUpgExceptionMsg(msg = "Error occurred during upgrade")
public class UPG1413 extends AutoUpgAbortException {
}
