/*
 * Rerun-type exception for a general failure in the preupgrade checks stage.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error during AutoUpgrade preupgrade checks stage")
public class UPG1306 extends AutoUpgRerunException
{

    /**
     * Keeps the triggering failure as its cause.
     */
    public UPG1306(Throwable cause)
    {
        super(cause);
    }

}
