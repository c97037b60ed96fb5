/*
 * Abort-type exception thrown when the user asks to abort the checks.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "User requested an abort of the checks")
public class UPG1314 extends AutoUpgAbortException
{
}
