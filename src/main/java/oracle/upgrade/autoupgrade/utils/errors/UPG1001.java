/*
 * Rerun-type exception for a failed read of the state file, such as one left corrupt by a write.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "There was a problem reading the state file perhaps there was corruption"
                             + " writing the file and in the next write it might be fixed")
public class UPG1001 extends AutoUpgRerunException
{
}
