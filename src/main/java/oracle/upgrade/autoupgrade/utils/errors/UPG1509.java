/*
 * Rerun exception for a failed wallet file copy, thrown without arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error copying the wallet files")
public class UPG1509 extends AutoUpgRerunException {

}
