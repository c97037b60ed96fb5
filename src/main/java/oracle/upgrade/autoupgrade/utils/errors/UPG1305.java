/*
 * Rerun-type exception for a failed SQL statement during the preupgrade checks stage.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error executing SQL statement during AutoUpgrade preupgrade checks stage")
public class UPG1305 extends AutoUpgRerunException
{
}
