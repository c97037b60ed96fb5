/*
 * Rerun exception for a failure while processing the ifile; no arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error processing the ifile")
public class UPG1508 extends AutoUpgRerunException {

}
