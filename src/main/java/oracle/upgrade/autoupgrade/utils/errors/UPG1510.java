/*
 * Abort exception for failure to create the postupgrade directory; no-argument construction only.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to create the postupgrade directory")
public class UPG1510 extends AutoUpgAbortException {

}
