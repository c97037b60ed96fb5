package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * An error occurred while changing the source database state
 */


@AutoUpgExceptionMsg(msg = "Error changing the source database state")
public class UPG1708 extends AutoUpgRerunException {
}
