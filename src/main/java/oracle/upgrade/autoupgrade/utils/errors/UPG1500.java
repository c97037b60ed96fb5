package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * An error occurred during post upgrade
 */

@AutoUpgExceptionMsg(msg = "Database post upgrade failed")
public class UPG1500 extends AutoUpgRerunException {
}
