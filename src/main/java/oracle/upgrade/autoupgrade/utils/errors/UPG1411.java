package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * When we have a version incompatibility between catctl.pl and catctl.pm
 */

@AutoUpgExceptionMsg(msg = "Invalid version of catctl.pl and catctl.pm")
public class UPG1411 extends AutoUpgAbortException {
    public UPG1411(String noteId) {
        super(noteId);
    }
}
