/*
 * Handles the restore console command for one job or for all failed jobs. The constructor parses
 * the command and collects candidate job ids. A JobFlowController per job then decides whether
 * that job may proceed, and jobs that may not are dropped. synchronous reports rejected jobs, and
 * requireConfirmation and question ask the user. execute runs in the background and queues each
 * remaining job in AutoUpgMain.restoreQueue, submitting a GrpRestorer to the command pool. The
 * static helpers read that queue to tell whether a job's restore is underway or has failed.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.rollback.GrpRestorer;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class Restore extends Cmd {

    private final Language lang = Language.getInstance();
    private final boolean allFailedOption;
    private final boolean singleRestore;
    private final int removedJobs;

    private final List<JobFlowController> jobControllers = new ArrayList<>();
    private final List<Integer> failedJobs = new ArrayList<>();
    private final UpgLogger logger;
    private final ScheduledExecutorService commandPool;

    public Restore(final String cmd, final UpgLogger logger, ScheduledExecutorService commandPool, Map<String, AbstractJob> dispatchersTable) {
        // Every "restore" and "-job" is stripped, so "restore -job 12" leaves "12" and "restore
        // all_failed" leaves "all_failed".
        String clean = cmd.replace("restore", "").trim().replace("-job", "").trim();
        Pattern allFailedPattern = Pattern.compile("all_failed");
        Pattern jobIdPattern = Pattern.compile("(\\d+)");
        boolean allFailedOption = false;
        Matcher matcher = allFailedPattern.matcher(clean);
        if (matcher.find()) {
            allFailedOption = true;
        }
        int jobId = -1;
        if (!allFailedOption) {
            // The first run of digits becomes the job id; without any digits jobId stays -1.
            matcher = jobIdPattern.matcher(clean);
            if (matcher.find()) {
                jobId = Integer.parseInt(matcher.group(1));
            }
        }
        if (allFailedOption) {
            // all_failed selects every job whose operation is STOPPED and whose status is ERROR or
            // ABORTED.
            failedJobs.addAll(AutoUpgMain.jobsTable
                    .entrySet().stream()
                    .filter(e -> e.getValue().getOperation() == Operation.STOPPED)
                    .filter(e -> e.getValue().getStatus() == Status.ERROR || e.getValue().getStatus() == Status.ABORTED)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList())
            );
        } else if (AutoUpgMain.jobsTable.containsKey(jobId)) {
            // An id that is not in jobsTable leaves the list empty.
            failedJobs.add(jobId);
        }

        this.allFailedOption = allFailedOption;
        this.logger = logger;
        this.commandPool = commandPool;
        // Computed before the filtering below, so a single requested job that gets rejected still
        // counts as a single restore.
        this.singleRestore = failedJobs.size() == 1;
        int removedJobsLocal = 0;
        // The explicit iterator allows removing rejected ids while looping; their controllers stay
        // in jobControllers, so index 0 is still the first requested job.
        for (Iterator<Integer> i = failedJobs.iterator(); i.hasNext(); ) {
            int id = i.next();
            JobFlowController jobFlowController = new JobFlowController(id, logger, this);
            jobControllers.add(jobFlowController);
            jobFlowController.analyzeCommand();
            if (!jobFlowController.canContinue()) {
                //We do not want to enter the bucle of restoration
                i.remove();
                removedJobsLocal++;
                updateFailedJob(id);
            }
        }
        this.removedJobs = removedJobsLocal;
    }


    @Override
    public void synchronous() {
        // A lone job that was rejected gets only its controller's own error message.
        if (singleRestore && removedJobs == 1) {
            jobControllers.get(0).printErrorMsgToConsole();
            return;
        }

        // For several jobs, only the number rejected is logged and printed to standard error.
        if (!singleRestore && removedJobs > 0) {
            logger.info(lang.txt("RJ_JOB_WRONG_STATE", removedJobs));
            StdUtil.errPrintln(lang.txt("RJ_JOB_WRONG_STATE", removedJobs));
        }

        // all_failed with no eligible jobs is reported to both the log and standard error.
        if (allFailedOption && failedJobs.size() == 0) {
            logger.info(lang.entxt("RJ_JOBs_NOT_EXIST"));
            StdUtil.errPrintln(lang.txt("RJ_JOBs_NOT_EXIST"));
        }
    }

    @Override
    protected void execute() {
        failedJobs.forEach(this::restoreJob);
    }

    @Override
    public boolean detach() {
        //Needs to run in background
        return true;
    }

    @Override
    public boolean requireConfirmation() {
        // Confirmation is asked only when exactly one job remains after filtering.
        return failedJobs.size() == 1;
    }

    @Override
    public String question() {
        // For a single restore the question reflects the job's state: after a failed restore it
        // asks to confirm with FAILED, otherwise it shows the database, stage and status.
        if (singleRestore) {
            Job job = jobControllers.get(0).getJob();
            if (restoreFailed(job)) {
                return lang.txt("SR_CONFIRM", job.getJobId(), TaskState.FAILED.name());
            } else {
                return lang.txt("RJ_NON_ERR_ABORT_QUESTION", job.getJobId(), job.getDbname(), job.getStageName(), job.getStatusName());
            }
        } else {
            return lang.txt("R_1");
        }
    }

    private void restoreJob(int jobId) {
        // requireNonNull makes a missing configuration for the job's database throw
        // NullPointerException here, before anything is queued.
        UpgradeConfig uc = Objects.requireNonNull(Settings.getInstance().findUpgradeConfigFromSID(AutoUpgMain.jobsTable.get(jobId).getDbname()));

        // A job already in the queue keeps its current state and only a continuation is logged; a
        // new job enters as QUEUED.
        if (AutoUpgMain.restoreQueue.containsKey(jobId)) {
            this.logger.info(lang.entxt("SR_REST_CONTINUE", jobId, uc.getSID()));
        } else {
            this.logger.info(lang.entxt("SR_QUEUEING", jobId, uc.getSID()));

            AutoUpgMain.restoreQueue.put(jobId, TaskState.QUEUED);
        }

        String restoreLog = "restoration.log";
        String restoreLogErr = "restoration_err.log";
        // Each restore gets its own logger writing restoration.log and restoration_err.log in the
        // job directory, sharing the command logger's local loggers; the logged path pattern
        // covers both files.
        UpgLogger restoreLogger = new UpgLoggerBuilder(uc.path(Directories.JOB_DIRECTORY.name())).newAppender(restoreLog).newIncidentsAppender(restoreLogErr).shareLocalLoggers(this.logger).create();
        String path = uc.path(Directories.JOB_DIRECTORY.name()) + "restoration*.log";
        this.logger.info(lang.entxt("SR_LOGS_INFO", jobId, path));
        restoreLogger.info(lang.entxt("SR_START", jobId));
        // The GrpRestorer receives the shared restore queue that restoreInProgress and
        // restoreFailed read.
        commandPool.submit(new GrpRestorer(uc, jobId, AutoUpgMain.restoreQueue, restoreLogger));
    }


    private void updateFailedJob(int jobId) {
        // Rejected jobs are marked STOPPED with ERROR only when restore-on-fail is set and the run
        // is not in console mode.
        if (!Settings.getInstance().isRestoreOnFail() || Settings.getInstance().isConsole()) {
            return;
        }
        // An anonymous BackBone subclass supplies update so that setJobId and
        // updateOperationAndStatus can be called on it.
        new BackBone() {
            void update() {
                setJobId(jobId);
                updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
            }
        }.update();
    }
    
    /**
     * True when the job's restore queue entry is PREPARING, QUEUED or IN_PROGRESS; a job without
     * an entry counts as not in progress.
     */
    public static boolean restoreInProgress(Job job) {
        int jobId = job.getJobId();
        boolean jobInQueue = false;
        boolean jobInProgress = false;
        boolean jobIsPreparing = false;
        if (AutoUpgMain.restoreQueue.containsKey(jobId)) {
            TaskState jobRestoreState = AutoUpgMain.restoreQueue.get(jobId);
            jobInQueue = jobRestoreState.equals(TaskState.QUEUED);
            jobInProgress = jobRestoreState.equals(TaskState.IN_PROGRESS);
            jobIsPreparing = jobRestoreState.equals(TaskState.PREPARING);
        }
        return jobIsPreparing || jobInQueue || jobInProgress;
    }
    
    /**
     * True only when the job has a restore queue entry whose state is FAILED.
     */
    public static boolean restoreFailed(Job job) {
        int jobId = job.getJobId();
        boolean jobFailed = false;
        if (AutoUpgMain.restoreQueue.containsKey(jobId)) {
            TaskState jobRestoreState = AutoUpgMain.restoreQueue.get(jobId);
            jobFailed = jobRestoreState.equals(TaskState.FAILED);
        }
        return jobFailed;
    }
}
