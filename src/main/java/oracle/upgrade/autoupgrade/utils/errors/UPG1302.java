/*
 * Rerun-type exception thrown when a run of database checks is interrupted.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The current execution of the database checks was interrupted")
public class UPG1302 extends AutoUpgRerunException
{
}
