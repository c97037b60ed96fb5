/*
 * Rerun-type exception for the postupgrade checks stage; unlike UPG1308, it takes no cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error during AutoUpgrade postupgrade checks stage")
public class UPG1307 extends AutoUpgRerunException
{
}
