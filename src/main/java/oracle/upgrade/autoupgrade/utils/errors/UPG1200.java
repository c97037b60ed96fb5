/*
 * Rerun-type exception for a failure reading standard input, such as a malformed character or a
 * stdin problem.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error reading the standard input, perhaps a malformed character or there "
                             + "was a problem with the process's stdin")
public class UPG1200 extends AutoUpgRerunException
{
}
