/*
 * Rerun-type exception for an interrupted fixups run that leaves a set of checks still pending.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The current execution of the database fixups was interrupted and a set "
                             + "of checks is still pending")
public class UPG1300 extends AutoUpgRerunException
{
}
