/*
 * Tracks deploy-type jobs from notifications sent by BackBone observables. Each notification can
 * save a checkpoint and refresh the HTML state report (deploy and upgrade modes only), reports a
 * job that stopped with an error, updates that database's MonitorState and, once the job counts as
 * done, runs shutdownCheck. shutdownCheck counts unfinished jobs across JobsReporter. When none
 * remain, it stops the event loop, applies backup file protections and cleans state files, cancels
 * the auto lsj timer, and queues "exit" through stopTheParty. The per-database state map and the
 * SetProtection instance are shared with the event loop's MonAssistant and FilesProtector.
 */
package oracle.upgrade.autoupgrade.jobManager.monitor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.jobManager.aloop.EventLoop;
import oracle.upgrade.autoupgrade.jobManager.aloop.FilesProtector;
import oracle.upgrade.autoupgrade.jobManager.aloop.MonAssistant;
import oracle.upgrade.autoupgrade.jobManager.aloop.StageStopper;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.reports.HtmlReporter;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Monitor for the deploy type jobs.
 *<p>
 * Jobs are tracked by "MonitorState" objects which provide data regarding their current state.
 * Upon every update iteration, this monitor creates a checkpoint and updates the user-friendly
 * report (only for upgrade and deploy).
 */
public class DeployTypeMon extends AbstractMonitor
{
    /**
     * Filled in the constructor keyed by each configuration entry's SID, but read everywhere else
     * with job.getDbname(); the same map object is handed to MonAssistant.
     */
    private final Map<String, MonitorState> dbMonitorState;

    /**
     * Provides mechanisms for holding backup file permission settings
     */
    private final SetProtection setProtection;

    /**
     * Runs MonAssistant, FilesProtector and StageStopper in the order they were added;
     * shutdownCheck stops it before the backup cleanup starts.
     */
    private final EventLoop eventLoop;

    private final Settings settings;

    /**
     * Null unless reportingIsRequired, so every use is guarded by that flag or by a null check.
     */
    private final StateKeeper watchdog;

    /**
     * This flag is set at the construction of this monitor and checked during updates and cleanup.
     * It is used to identify states for upgrade and deploy only
     */
    private final boolean reportingIsRequired;

    private final HtmlReporter htmlReporter;

    public DeployTypeMon(Settings settings)
    {
        super(settings.getLogger());

        this.dbMonitorState = new HashMap<>();

        this.setProtection = new SetProtection();

        this.settings = settings;

        this.eventLoop = EventLoop.newInstance(this.logger);

        // FilesProtector receives the same SetProtection instance that closeBackupJobs later uses
        // to set protections on every job.
        this.eventLoop.addLast(new MonAssistant(settings, this.dbMonitorState))
                .addLast(new FilesProtector(settings, this.setProtection))
                .addLast(new StageStopper(settings))
                .start();

        this.htmlReporter = new HtmlReporter(settings.getAutoUpgLogs() + File.separator+
                "state.html",this.logger);

        boolean isDeploy = settings.getDepMode().equals(DeployMode.DEPLOY);

        boolean isUpgrade = settings.getDepMode().equals(DeployMode.UPGRADE);

        // A mode cannot equal both DEPLOY and UPGRADE, so the XOR is true exactly when it is one
        // of them: DEPLOY gives true ^ false = true, while any other mode gives false ^ false =
        // false.
        this.reportingIsRequired = isDeploy ^ isUpgrade;

        if (this.reportingIsRequired)
        {

            this.watchdog = StateKeeper.newInstance(AutoUpgMain.jobsTable, settings);

        } else
        {

            this.watchdog = null;

        }

        // initialize map with jobs.

        for (UpgradeConfig uc : settings.getUpgradeConfigEntries())
        {

            this.dbMonitorState.put(uc.getSID(), new MonitorState(uc, this.logger));

        }

    }

    @Override
    public void update(Observable observable, Object arg)
    {

        if (this.reportingIsRequired)
        {

            // The checkpoint and report refresh run on every notification, before the job itself
            // is examined.
            this.watchdog.createCheckpoint();

            this.htmlReporter.updateReport();

        }

        // The arg parameter is ignored; the job always comes from the BackBone that sent the
        // notification.
        BackBone update = (BackBone) observable;

        Job job = update.getJob();

        // Considers the possibility that we enter this methods with an already stopped job

        if (job.getOperation() == Operation.STOPPED && job.getStatus() == Status.ERROR)
        {

            // A job that stopped with an error is reported, and only after that is it marked as
            // unmonitored, both before its MonitorState is updated.
            reportSickJob(job);

            job.setMonitored(false);

        }

        // Requires a MonitorState entry whose key equals the job's database name; get returns null
        // otherwise and this call throws.
        this.dbMonitorState.get(job.getDbname()).update(job);

        boolean jobDone = checkForJobCompletion(job);

        informAboutFinishedJob(jobDone, job);

        if (jobDone) {
            // Each completed job triggers a shutdown check, which returns early while any other
            // job is still unfinished.
            this.shutdownCheck();
        }
    }

    @Override
    public void shutdownCheck()
    {

        this.logger.info(lang.entxt("START"));

        // The flag is set by stopTheParty once "exit" is queued, so later notifications do nothing
        // here.
        if (this.shutdownInProgress)
        {

            return;

        }

        int pendingWork = derivePendingWork();

        // False means jobs being restored are not counted as pending work for this monitor.
        if (areTherePendingJobs(pendingWork, false))
        {

            return;

        }

        // The steps run in this order: stop the event loop, then protect and clean files, then
        // cancel the lsj timer, and finally queue "exit".
        this.eventLoop.stop();

        // sets backup file protections and removes state artifacts before closing
        this.closeBackupJobs();

        // stops any containing lsj timed objects immediately
        JobAutoLsj.getInstance().stopNow();

        // stops the parent loop
        this.stopTheParty();

        this.logger.info(lang.entxt("CLOSE"));

    }

    /**
     * Derive current pending work.
     *
     * @return current pending work.
     */
    private int derivePendingWork()
    {

        // Counts jobs that checkForJobCompletion rejects; with three jobs where one succeeded and
        // one stopped outside console mode, the result is 1.
        int jobs = 0;

        for (Job job : JobsReporter.getAllJobs())
        {

            if (!checkForJobCompletion(job))
            {

                jobs++;

            }

        }

        return jobs;
    }

    private void closeBackupJobs()
    {

        for (Job job : JobsReporter.getAllJobs())
        {

            this.setProtection.setProtections(job, this.settings, this.logger);

        }

        // Outside console mode, if any job has not finished, the state files are kept and only a
        // checkpoint is saved. Console mode always goes on to the cleanup.
        if (!settings.isConsole() && JobsReporter.getFinishedJobs().size() != JobsReporter.getAllJobs().size()) {
            // not every job finished: keep the state files and only save a checkpoint
            if (this.reportingIsRequired) { this.watchdog.createCheckpoint(); }

            return;

        }


        this.logger.info(lang.entxt("JM_3"));

        File stateFiles = new File(this.settings.getConfigFilesBase());

        if (!stateFiles.exists() || !stateFiles.isDirectory())
        {

            return;

        }

        File[] files = stateFiles.listFiles();

        // listFiles returns null when the directory cannot be read, so a warning is logged and
        // nothing is deleted.
        if (files == null)
        {

            this.logger.warn(lang.entxt("JM_4"));

            return;

        }

        if (this.watchdog != null)
        {

            // The state keeper is stopped before any state files are deleted.
            this.watchdog.stop();

        }

        for (File file : files)
        {

            // A file is kept if its name contains the jobs index, settings or jobs table marker,
            // and every other file is deleted. The local variable settings shadows the field.
            boolean checkPoint = !file.getName().contains(Parameters.JOBS_INDEX.val());

            boolean settings = !file.getName().contains(Parameters.SETTINGS.val());

            boolean jobsTable = !file.getName().contains(Parameters.JOBS_TABLE.val());

            if (checkPoint && settings && jobsTable)
            {
                if (!file.delete())
                {

                    this.logger.warn(lang.entxt("JM_ERR_ON_CLEAN", file.getAbsoluteFile()));

                }
            }
        }
    }

    /**
     * Report either on standard output or through auto restore.
     */
    private void reportSickJob(Job job)
    {

        this.logger.info(this.lang.entxt("JM_SICKJOB", job.getDbname()));

        UpgradeConfig uc = this.dbMonitorState.get(job.getDbname()).getUpgradeConfig();

        String logUSer = "autoupgrade_" + job.getLogExtension() + "_user.log";

        String logs = uc.path(Directories.JOB_DIRECTORY.name()) + File.separator + logUSer;

        boolean isRestoration = uc.isRestoration();

        boolean isRestoreOnFail = this.settings.isRestoreOnFail();

        // An automatic restore is attempted only when restore-on-fail is enabled and the entry
        // allows restoration; in any other case the error is printed once.
        if (isRestoreOnFail && isRestoration)
        {

            // An error arriving while a restore is already running ends that restore: the flag is
            // cleared and no second restore command is queued.
            if (this.dbMonitorState.get(job.getDbname()).isRestoring())
            {

                this.dbMonitorState.get(job.getDbname()).setRestoreInitiated(false);

                return;

            }

            try
            {

                System.err.print(lang.txt("JM_AUTO_RESTORE_MESSAGE", job.getDbname(), job.getStageName(), logs));

                this.logger.error(lang.entxt("JM_AUTO_RESTORE_MESSAGE", job.getDbname(), job.getStageName(), logs));

                // The flag is set before the command is queued and reset if the put is
                // interrupted, so the state never claims a restore that was not queued.
                this.dbMonitorState.get(job.getDbname()).setRestoreInitiated(true);

                AutoUpgMain.cmdQueue.put("restore -job " + job.getJobId());

            } catch (InterruptedException e)
            {

                this.dbMonitorState.get(job.getDbname()).setRestoreInitiated(false);

                this.logger.warn(lang.entxt("JM_6", job.getJobId()));

            }

        } else
        {

            // The error is reported at most once per database, because setErrorReported marks it
            // as already done.
            if (!this.dbMonitorState.get(job.getDbname()).isErrorReported())
            {

                System.err.print(lang.txt("JM_SICKJOB_REPORT", job.getDbname(), job.getStageName(),
                        job.getOperationName(), job.getStatusName(), job.getErrorDetails(), logs));

                this.logger.error(lang.entxt("JM_SICKJOB_REPORT", job.getDbname(), job.getStageName(),
                        job.getOperationName(), job.getStatusName(), job.getErrorDetails(), logs));

                this.dbMonitorState.get(job.getDbname()).setErrorReported();

            }
        }
    }

    /**
     * Given a job, check if it is done.
     *
     * @return true if done; false otherwise
     */
    private boolean checkForJobCompletion(Job job)
    {

        boolean jobDone = false;

        // two validations are done: whether the job is stopped outside console mode
        // and is not being restored, and whether the job was successful.

        boolean stoppedOutsideConsoleNotRestoring = !Settings.getInstance().isConsole()
                && job.getOperation() == Operation.STOPPED
                && !this.dbMonitorState.get(job.getDbname()).isRestoring();

        // In console mode, or while a restore is running, a stopped job counts as done only if
        // checkForSuccessfulJob accepts it.
        if (stoppedOutsideConsoleNotRestoring)
        {

            jobDone = true;

        }

        boolean finishedSuccessfully = JobsMonitor.checkForSuccessfulJob(job);

        if (finishedSuccessfully)
        {

            jobDone = true;

        }

        return jobDone;

    }

}
