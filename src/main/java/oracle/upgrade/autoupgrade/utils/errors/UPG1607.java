package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * The user tried to upgrade to an unsupported target version
 */

@AutoUpgExceptionMsg(msg = "Target version is not supported by AutoUpgrade")
public class UPG1607 extends AutoUpgAbortException {
}
