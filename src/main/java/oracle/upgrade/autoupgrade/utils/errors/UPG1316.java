/*
 * Abort-type exception for a failure while running database checks or fixups.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error running database checks or fixups")
public class UPG1316 extends AutoUpgAbortException
{
}
