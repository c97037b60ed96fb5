/*
 * Abort exception for a database that fails to start; it has only the default constructor.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error starting the database")
public class UPG3006 extends AutoUpgAbortException {
}
