package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * The user tried to upgrade from a source version to an invalid target version
 */

@AutoUpgExceptionMsg(msg = "Source version cannot be upgraded to the specified target version")
public class UPG1606 extends AutoUpgAbortException {
}
