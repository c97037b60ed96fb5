/*
 * Abort-type exception for failing to drop an existing GRP.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Drop of existing GRP failed")
public class UPG1403 extends AutoUpgAbortException
{
}
