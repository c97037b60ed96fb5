/*
 * Abort-type exception for failing to create the GRP before the upgrade.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "GRP creation prior to upgrade failed")
public class UPG1402 extends AutoUpgAbortException
{
}
