/*
 * Abort-type exception thrown when the database upgrade is interrupted.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database upgrade was interrupted")
public class UPG1405 extends AutoUpgAbortException
{
}
