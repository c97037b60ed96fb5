/*
 * Starts the main job flow through the shared JobsStarter, then copies the jobs it created into
 * the dispatcher table the caller passed in. Later commands can then find those jobs under the
 * same keys. When the settings say the tool is not running in console mode, each started job is
 * also announced on standard output and in the log, with its job id and its table key.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public final class Start extends Cmd {

    private final JobsStarter jobsStarter;
    private final Map<String, AbstractJob> dispatchersTable;
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;

    public Start(JobsStarter jobsStarter, Map<String, AbstractJob> dispatchersTable, UpgLogger logger) {
        this.jobsStarter = jobsStarter;
        this.dispatchersTable = dispatchersTable;
        this.logger = logger;
    }

    @Override
    protected void execute() {
        jobsStarter.startMainFlow();

        // putAll replaces any entry already stored under the same key.
        dispatchersTable.putAll(jobsStarter.getJobs());
        if (!Settings.getInstance().isConsole()) {
            jobsStarter.getJobs().forEach((k, v) -> {
               final String message = lang.txt("START_JOBS_NOCONSOLE", v.getJob().getJobId(), k);
               StdUtil.println(message);
               logger.info(message, message);
            });
        }
    }

    @Override
    public boolean detach() {
        return true;
    }
}
