/*
 * Abort exception for a failed service owner change in drain; its one constructor forwards the
 * string to the parent.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error changing service owner during drain, review log files")
    public class UPG1705 extends AutoUpgAbortException {

    public UPG1705(String msg) {
        super(msg);
    }
}
