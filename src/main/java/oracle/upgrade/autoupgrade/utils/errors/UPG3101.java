/*
 * Abort exception for RAC services that cannot be shut down.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to shutdown RAC services")
public class UPG3101 extends AutoUpgAbortException {
}
