/*
 * Abort exception for a RAC database still up after srvctl stop database, which the annotated text
 * ties to a manual startup; it has only the default constructor.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "After executing \"srvctl stop database\", AutoUpgrade sees that the RAC database is still up, which suggests that the database was started up manually and not via CRS. This condition can cause AutoUpgrade to stop the current job.")
public class UPG3113 extends AutoUpgAbortException {
}
