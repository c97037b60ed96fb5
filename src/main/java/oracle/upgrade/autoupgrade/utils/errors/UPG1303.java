/*
 * Abort-type exception for a failed ERROR-severity check whose fixup is unavailable or did not
 * correct it; same message as UPG1312.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "A failed check has an ERROR severity but the fixup is unavailable or "
                             + "failed to correct the problem. Manually fix the problem and rerun AutoUpgrade")
public class UPG1303 extends AutoUpgAbortException
{
}
