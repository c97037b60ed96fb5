/*
 * Abort exception for a failure restarting the pdbs; no constructor arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error restarting the pdbs")
public class UPG1523 extends AutoUpgAbortException {


}
