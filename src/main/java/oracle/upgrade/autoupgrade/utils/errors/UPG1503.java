package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * An I/O error occurred while trying to update the oratab
 */

@AutoUpgExceptionMsg(msg = "IO error updating the oratab file")
public class UPG1503 extends AutoUpgRerunException {
    public UPG1503(Throwable cause) {
        super(cause);
    }
}
