package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * The system was shutdown or CTRL+C was pressed in the middle of an upgrade
 */

@AutoUpgExceptionMsg(msg = "Database upgrade interrupted by a system shutdown or CTRL+C")
public class UPG1415 extends AutoUpgAbortException {
    public UPG1415(String noteId) {
        super(noteId);
    }
}
