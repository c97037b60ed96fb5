/*
 * Rerun-type exception for a database fixups run that did not complete.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The current execution of the database fixups was not completed")
public class UPG1301 extends AutoUpgRerunException
{

    public UPG1301(Throwable cause)
    {
        // Keeps the cause and passes null for the other two base arguments.
        super(cause, null, null);
    }
}
