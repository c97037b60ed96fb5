/*
 * Abort-type exception for a failure creating custom pfiles.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error creating custom pfiles")
public class UPG1318 extends AutoUpgAbortException
{

    /**
     * Keeps the triggering failure as its cause.
     */
    public UPG1318(Throwable cause)
    {
        super(cause);
    }

}
