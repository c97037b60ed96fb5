/*
 * Rerun exception for a failed drop of the GRP, constructed only by wrapping its cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * Error in drop the GRP
 */
@AutoUpgExceptionMsg(msg = "Error dropping the GRP")
public class UPG1515 extends AutoUpgRerunException {
    public UPG1515(Throwable cause) {
        super(cause);
    }
}
