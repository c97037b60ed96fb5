/*
 * Abort exception raised when the progress report is empty; no arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Progress report is empty, review log file")
public class UPG1800 extends AutoUpgAbortException {
}
