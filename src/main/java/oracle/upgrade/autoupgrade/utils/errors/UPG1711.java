/*
 * Abort exception for failing to defer Standby in the Drain phase.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "An error occurred while deferring Standby in Drain phase")
public class UPG1711 extends AutoUpgAbortException {
    public UPG1711() {
    }
    public UPG1711(Throwable cause) {
        super(cause);
    }

    /**
     * Sends msg as the parent's third argument, with null as its second.
     */
    public UPG1711(Throwable t, String msg )
    {
        super(t,null,msg);
    }
}
