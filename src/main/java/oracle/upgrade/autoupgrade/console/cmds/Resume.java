/*
 * Handles the resume console command for one job number. The constructor parses the number and has
 * a JobFlowController judge whether the job may resume. synchronous prints the controller's
 * message, and detach sends execute to the background only when the job may continue. execute
 * clears the job from the abort and restore queues and then takes one of two paths. It either
 * reschedules a dispatcher for the same job or, if the job had been restored, replaces it with a
 * new job id and resumes that one.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class Resume extends Cmd {
    private final int jobNo;
    private final Map<String, AbstractJob> dispatchersTable;
    private final JobsStarter jobsStarter;
    private final ScheduledExecutorService scheduler;
    private final UpgLogger logger;
    private final JobFlowController jobFlowController;
    private final Settings settings;
    private final Language lang = Language.getInstance();

    public Resume(final String cmd, final Map<String, AbstractJob> dispatchersTable, JobsStarter jobsStarter, ScheduledExecutorService scheduler, Settings settings, UpgLogger logger) {
        // The job number is the last space-separated token, so "resume -job 7" gives 7; a
        // non-numeric token makes parseInt throw NumberFormatException.
        String jobNoStr = cmd.substring(cmd.lastIndexOf(" ") + 1);
        this.jobNo = Integer.parseInt(jobNoStr);
        this.dispatchersTable = dispatchersTable;
        this.jobsStarter = jobsStarter;
        this.scheduler = scheduler;
        this.settings = settings;
        this.logger = logger;
        this.jobFlowController = new JobFlowController(jobNo, logger, this);
        this.jobFlowController.analyzeCommand();
    }

    @Override
    public void synchronous() {
        this.jobFlowController.printSyncMsgToConsole();
    }

    @Override
    public void execute() {
        logger.info(lang.entxt("START"));

        if (!this.jobFlowController.canContinue()) {
            jobFlowController.printErrorMsgToConsole();
            return;
        }

        AutoUpgMain.abortQueue.remove(Integer.valueOf(jobNo));
        AutoUpgMain.restoreQueue.remove(Integer.valueOf(jobNo));
        Job oldJob = jobFlowController.getJob();
        UpgradeConfig uc = Objects.requireNonNull(this.settings.findUpgradeConfigFromSID(oldJob.getDbname()));
        final Optional<String> restoredOpc = oldJob.getJobContext(ContextValues.job_was_restored.name());
        if (!restoredOpc.isPresent()) {
            this.logger.info(this.lang.entxt("JM_17", oldJob.getJobId()));
            //The job was not restored. Just resume it
            oldJob.setEndTime(null);
            AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(uc, this.jobNo, Utilities.createLogger(oldJob, uc), this.settings);
            dispatcher.setFuture(this.scheduler.schedule(dispatcher, 0, TimeUnit.SECONDS));
            // The dispatcher is registered under the lowercased database name, replacing any
            // earlier entry for that database.
            dispatchersTable.put(oldJob.getDbname().toLowerCase(), dispatcher);
            logger.info(lang.entxt("END"));
            return;
        }

        // Locking on the class makes concurrent resumes run the id calculation, id save and
        // jobsTable swap one at a time.
        synchronized (Resume.class) {
            final int newJobId = JobManagerUtils.calculateJobId();
            JobManagerUtils.saveJobId(newJobId);
            Job restoredJob = JobManagerUtils.createJobBluePrint(newJobId, uc);
            // The new job is set to start five seconds from now.
            restoredJob.setStartTime(LocalDateTime.now().plus(5, ChronoUnit.SECONDS));
            this.logger.info(this.lang.entxt("JM_24", newJobId));
            // The old entry is dropped and the new job takes its place under the new id.
            AutoUpgMain.jobsTable.remove(Integer.valueOf(jobNo));
            AutoUpgMain.jobsTable.put(newJobId, restoredJob);


            // Path maps built for the old id are cleared and rebuilt for the new id before the job
            // is resumed and the settings saved.
            uc.getPathMaps().clear();
            JmUtils.addPaths(uc, newJobId, this.settings);

            JobManagerUtils.resumeJob(this.logger, restoredJob, uc, this.scheduler, dispatchersTable);
            JobManagerUtils.saveSettings();
        }

    }

    @Override
    public boolean detach() {
        // Only a job that the controller lets continue is detached to run in the background.
        return jobFlowController != null && jobFlowController.canContinue();
    }
}
