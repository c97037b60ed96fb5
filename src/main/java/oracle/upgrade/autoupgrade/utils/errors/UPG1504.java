/*
 * Rerun exception raised when writing the oratab file fails; its sole constructor wraps the
 * underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Error while writing the oratab file
 */


@AutoUpgExceptionMsg(msg = "Error writing to oratab file")
public class UPG1504 extends AutoUpgRerunException {
    public UPG1504(Throwable cause) {
        super(cause);
    }
}
