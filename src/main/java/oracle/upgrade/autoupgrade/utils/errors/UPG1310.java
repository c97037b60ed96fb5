/*
 * Rerun-type exception for failing to access the log file holding the check list in log format.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error accessing the log file that contains the check list (log format)")
public class UPG1310 extends AutoUpgRerunException
{

    /**
     * Keeps the triggering failure as its cause.
     */
    public UPG1310(Throwable cause)
    {
        super(cause);
    }

}
