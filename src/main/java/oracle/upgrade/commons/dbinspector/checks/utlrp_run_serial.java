/*
 * Warns when the job_queue_processes parameter is 1 or less, logging a localized message and
 * returning the raw parameter value as the result. An unset parameter or a value above 1 gives
 * SUCCESS. It runs at RunScope.ALL and has no fix.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "mjones", fixable = false, lastModified = "11/16/2018")
public class utlrp_run_serial extends Check
{
    public utlrp_run_serial(ChecksEngine engine)
    {
        super(engine);

        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V122;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.WARNING;
        this.runScope = Check.RunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName)
        throws Exception
    {
        String job_queue_processes = engine.getParameterValue("job_queue_processes");

        // A null from getParameterValue passes the check instead of being treated as a low value.
        if (job_queue_processes == null)
        {
            return Action.newJavaResult("SUCCESS");
        }
        else
        {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, and it leaves
            // checkCode through its throws clause. Values 0 and 1 take this branch, while 4 does
            // not.
            if (job_queue_processes != null && Integer.parseInt(job_queue_processes) <= 1)
            {
                logger.warn(lang.entxt("UTLRP_RUN_SERIAL_CHECK", job_queue_processes),
                        lang.txt("UTLRP_RUN_SERIAL_CHECK", job_queue_processes));
                return Action.newJavaResult(job_queue_processes);
            }
            else
            {
                return Action.newJavaResult("SUCCESS");
            }
        }
    }

}
