/*
 * Rerun-type exception for an IO error creating the before, during or after-upgrade pfiles.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "IO error occurred creating the before, during or after upgrade pfile(s)")
public class UPG1304 extends AutoUpgRerunException
{
}
