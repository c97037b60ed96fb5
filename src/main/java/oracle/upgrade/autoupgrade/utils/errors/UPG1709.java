package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * An error occurred while serializing the database state
 */


@AutoUpgExceptionMsg(msg = "Error serializing the database state")
public class UPG1709 extends AutoUpgRerunException {
}
