/*
 * Rerun-type exception for failing to access the log file holding the check list in CFG format.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error accessing the log file that contains the check list (CFG format)")
public class UPG1309 extends AutoUpgRerunException
{

    /**
     * Keeps the triggering failure as its cause.
     */
    public UPG1309(Throwable cause)
    {
        super(cause);
    }

}
