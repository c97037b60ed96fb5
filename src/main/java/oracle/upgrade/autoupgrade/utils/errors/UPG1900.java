/*
 * Abort exception for a preupgrade directory that cannot be created; it has only the default
 * constructor.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to create preupgrade directory")
public class UPG1900 extends AutoUpgAbortException {
}
