/*
 * Abort-type exception for an internal error.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Internal error, contact Oracle Support")
public class UPG1313 extends AutoUpgAbortException
{

    /**
     * Wraps the unexpected failure as its cause.
     */
    public UPG1313(Throwable cause)
    {
        super(cause);
    }
}
