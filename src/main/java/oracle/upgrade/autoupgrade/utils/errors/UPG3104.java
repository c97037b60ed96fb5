/*
 * Abort exception for an spfile parameter that cannot be removed.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to remove spfile parameter")
public class UPG3104 extends AutoUpgAbortException {
}
