/*
 * Rerun exception for failing to build the Context text file list in the Drain phase, wrapping the
 * cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "An error occurred while generating Context text file list in Drain phase")
public class UPG1519 extends AutoUpgRerunException {

    public UPG1519(Throwable cause) {
        super(cause);
    }

}
