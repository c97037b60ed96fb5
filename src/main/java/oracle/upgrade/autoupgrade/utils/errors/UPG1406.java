/*
 * Abort-type exception for an unexpected exception raised during database compilations.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unexpected Exception occurred during database compilations.")
public class UPG1406 extends AutoUpgAbortException
{
}
