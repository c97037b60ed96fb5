/*
 * Abort exception for a failed database action; it has only the default constructor.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Could not execute database action")
public class UPG3002 extends AutoUpgAbortException {
}
