/*
 * Abort-type exception for an error while running the upgrade.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error running upgrade")
public class UPG1404 extends AutoUpgAbortException
{
}
