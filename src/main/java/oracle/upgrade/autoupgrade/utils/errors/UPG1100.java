/*
 * Rerun-type exception for an interrupted console or job manager; running tasks may not finish
 * cleanly, and job progress may not be tracked properly afterwards.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "either, the console or the job manager were interrupted and it might lead "
                             + "to unknown errors because if there were active tasks running they won't be able "
                             + "to be finish gracefully nor will AutoUpgrade guarantee the tracking of job "
                             + "progression properly")
public class UPG1100 extends AutoUpgRerunException
{
}
