/*
 * Rerun-type exception for the postupgrade checks stage, with the same message as UPG1307.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error during AutoUpgrade postupgrade checks stage")
public class UPG1308 extends AutoUpgRerunException
{

    /**
     * Keeps the triggering failure as its cause.
     */
    public UPG1308(Throwable cause)
    {
        super(cause);
    }

}
