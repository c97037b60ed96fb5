/*
 * Abort-type exception thrown when the user asks to abort the fixups.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "User requested an abort of the fixups")
public class UPG1315 extends AutoUpgAbortException
{
}
