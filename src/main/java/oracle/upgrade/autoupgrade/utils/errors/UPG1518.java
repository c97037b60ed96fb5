/*
 * Rerun exception for a failed copy of Context text files during postupgrade, built around the
 * causing Throwable.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "An error occurred while copying Context text files in Postupgrade phase")
public class UPG1518 extends AutoUpgRerunException {

    public UPG1518(Throwable cause) {
        super(cause);
    }

}
