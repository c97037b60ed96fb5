/*
 * Abort-type exception, annotated with its message, raised when loading the database's current
 * state fails.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import java.io.Serializable;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Loading the current state of the database failed")
public class SteadyDataInitException extends AutoUpgAbortException implements Serializable
{

    /**
     * Supplies a fixed error base code in place of the inherited one.
     */
    @Override
    String getErrorBase()
    {
        return "UPG1319";
    }
    
}
