/*
 * Abort-type exception raised when the checks list file needed to run fixups is unavailable.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Required checkslist file unavailable; unable to run fixups")
public class UPG1317 extends AutoUpgAbortException
{
}
