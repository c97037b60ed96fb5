/*
 * Abort exception for a failed GRP creation; it has only the default constructor.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Creation of GRP failed")
public class UPG2000 extends AutoUpgAbortException {
}
