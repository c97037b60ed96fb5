package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Oratab file is not readable
 */

@AutoUpgExceptionMsg(msg = "Oratab file not readable")
public class UPG1501 extends AutoUpgRerunException {
}
