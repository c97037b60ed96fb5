/*
 * Abort exception when updating ORACLE_HOME in network files fails in postupgrade.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error updating network file's ORACLE_HOME in postupgrade")
public class UPG1522 extends AutoUpgAbortException {


}
