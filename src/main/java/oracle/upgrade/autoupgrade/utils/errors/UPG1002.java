/*
 * Rerun-type exception for a failure deserializing the object saved for a rerun.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error deserializing the object for rerun, review log for any errors")
public class UPG1002 extends AutoUpgRerunException
{
}
