/*
 * Resumes the jobs recorded in jobsTable on a later run. It first reloads progress and status,
 * then sorts each recorded job into one of three outcomes. A job in the GRPRESTORE stage or
 * already successful is left alone; an unrestored job is resumed under its own ID; a restored job
 * is replaced by a fresh job with a new ID. jobsTable changes only after the scan. Every collected
 * job is then resumed through JobManagerUtils, settings are saved, and the monitor runs its
 * shutdown check.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

class ReExecutionFlow extends AbstractFlow {

    private final Language lang = Language.getInstance();
    private final Map<String, AbstractJob> jobs;
    private final ScheduledExecutorService scheduler;
    private final UpgLogger logger;

    ReExecutionFlow(UpgLogger logger, ScheduledExecutorService scheduler, Map<String, AbstractJob> jobs) {
        this.logger = logger;
        this.scheduler = scheduler;
        this.jobs = jobs;
    }

    @Override
    void executeWorkFlow() {
        logger.info(lang.entxt("START"));
        // The status directory comes from the first configuration entry, so at least one entry
        // must exist or get(0) throws.
        String statusDir = Settings.getInstance().getUpgradeConfigEntries().get(0).path(Directories.STATUS_DIR.name());

        ProgressStatusRecovery recovery = new ProgressStatusRecovery(statusDir, logger);
        recovery.recoverStatus();

        Map<Job, UpgradeConfig> jobsThatWillResume = new HashMap<>();
        Map<Integer, Job> jobsThatWillBeAdded = new HashMap<>();
        List<Integer> jobsMarkedForRemoval = new ArrayList<>();

        // Collecting into these three containers leaves jobsTable unchanged while the analysis
        // iterates over it. The removals and additions happen afterwards in
        // cleanUpJobsTableHistory.
        analyzeJobsResumingAndRestored(jobsThatWillResume, jobsThatWillBeAdded, jobsMarkedForRemoval);

        cleanUpJobsTableHistory(jobsThatWillBeAdded, jobsMarkedForRemoval);

        resumeJobs(jobsThatWillResume);

        JobManagerUtils.saveSettings();
        JobsMonitor.getInstance().shutdownCheck();
        logger.info(lang.entxt("END"));
    }

    /**
     * For a restored job, a new ID is allocated and saved at once, and the config's path maps are
     * cleared and rebuilt for that ID. A new blueprint starting five seconds from now is queued to
     * resume, and the old ID is marked for removal. For example, restored job 100 with new ID 103
     * ends up as 103 in jobsTable, with 100 gone.
     */
    private void analyzeJobsResumingAndRestored(Map<Job, UpgradeConfig> jobsThatWillResume,
            Map<Integer, Job> jobsThatWillBeAdded, List<Integer> jobsMarkedForRemoval) {

        for (Map.Entry<Integer, Job> e : AutoUpgMain.jobsTable.entrySet()) {
            Job pJob = e.getValue();
            logger.info(lang.entxt("JM_20", pJob.getJobId()));
            // This is looked up before the stage checks but is used only by the resume and restore
            // branches.
            UpgradeConfig ucx = Settings.getInstance().findUpgradeConfigFromSID(pJob.getDbname());
            //GRP should not interfere here.
            if (pJob.getStage() == Stage.GRPRESTORE) {
                continue;
            }
            logger.info(lang.entxt("JM_21", pJob.getJobId()));
            if (JobsMonitor.checkForSuccessfulJob(pJob)) {
                logger.info(lang.entxt("JM_COUNTDOWN", pJob.getJobId()));
                continue;
            }
            logger.info(lang.entxt("JM_22", pJob.getJobId()));
            Optional<String> restoredOpc = pJob.getJobContext(ContextValues.job_was_restored.name());
            logger.info(lang.entxt("JM_23", restoredOpc.isPresent()));
            if (!restoredOpc.isPresent()) {
                logger.info(lang.entxt("JM_17", pJob.getJobId()));
                jobsThatWillResume.put(pJob, ucx);
                continue;
            }
            int newJobId = JobManagerUtils.calculateJobId();
            JobManagerUtils.saveJobId(newJobId);
            logger.info(lang.entxt("JM_24", newJobId));
            ucx.getPathMaps().clear();
            JmUtils.addPaths(ucx, newJobId, Settings.getInstance());
            logger.info(lang.entxt("JM_25", pJob.getJobId()));
            Job restoredJob = JobManagerUtils.createJobBluePrint(newJobId, ucx);
            restoredJob.setStartTime(LocalDateTime.now().plus(5, ChronoUnit.SECONDS));
            jobsThatWillResume.put(restoredJob, ucx);
            jobsThatWillBeAdded.put(newJobId, restoredJob);
            logger.info(lang.entxt("JM_18", pJob.getJobId(), newJobId));
            jobsMarkedForRemoval.add(pJob.getJobId());
        }
    }

    private void cleanUpJobsTableHistory(Map<Integer, Job> jobsThatWillBeAdded, List<Integer> jobsMarkedForRemoval) {
        logger.info(lang.entxt("JM_19", jobsMarkedForRemoval.toString()));
        // Removals run before additions, so a job added under an ID that was also marked for
        // removal is kept.
        jobsMarkedForRemoval.forEach(AutoUpgMain.jobsTable::remove);
        AutoUpgMain.jobsTable.putAll(jobsThatWillBeAdded);
    }

    /**
     * Resume order follows the HashMap's iteration, not the order of jobsTable.
     */
    private void resumeJobs(Map<Job, UpgradeConfig> jobsThatWillResume) {
        for (Map.Entry<Job, UpgradeConfig> e : jobsThatWillResume.entrySet()) {
            Job pJob = e.getKey();
            UpgradeConfig ucx = e.getValue();
            JobManagerUtils.resumeJob(logger, pJob, ucx, scheduler, jobs);
        }
    }

}
