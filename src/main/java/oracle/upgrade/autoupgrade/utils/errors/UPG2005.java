/*
 * Abort exception for a database that is not in ARCHIVE LOG mode, so no guaranteed restore point
 * can be taken.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "AutoUpgrade is unable to proceed because database is not in ARCHIVE LOG mode and guarantee restore point cannot be taken (default behavior). In order to proceed either put de database in ARCHIVE LOG mode and enable database flashback or add entry " +
        "restoration=no in the configuration file.")
public class UPG2005 extends AutoUpgAbortException {
    /**
     * This is the only constructor, so callers must give text, which is passed straight to the
     * superclass.
     */
    public UPG2005(String customMsg) {
        super(customMsg);
    }
}
