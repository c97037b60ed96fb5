package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * An error occurred while restoring the database state
 */


@AutoUpgExceptionMsg(msg = "Error restoring the database state")
public class UPG1513 extends AutoUpgRerunException {
}
