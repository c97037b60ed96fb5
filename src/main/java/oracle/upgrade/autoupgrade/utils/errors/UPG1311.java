/*
 * Rerun-type exception for failing to access the HTML report file of the checks.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error accessing the checks HTML report file")
public class UPG1311 extends AutoUpgRerunException
{

    /**
     * Keeps the triggering failure as its cause.
     */
    public UPG1311(Throwable cause)
    {
        super(cause);
    }

}
