/*
 * Abort exception for a restore point blocked by insufficient disk space; it has only the default
 * constructor.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to create restore point due to insufficient disk space")
public class UPG2004 extends AutoUpgAbortException {
}
