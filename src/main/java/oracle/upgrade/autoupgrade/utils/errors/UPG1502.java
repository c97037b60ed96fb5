package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Oratab file is not writable
 */

@AutoUpgExceptionMsg(msg = "Oratab file not writable")
public class UPG1502 extends AutoUpgRerunException {
}
