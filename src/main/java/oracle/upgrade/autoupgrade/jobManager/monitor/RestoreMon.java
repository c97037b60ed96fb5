package oracle.upgrade.autoupgrade.jobManager.monitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.jobManager.aloop.EventLoop;
import oracle.upgrade.autoupgrade.jobManager.aloop.FilesProtector;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Specific Monitor for restoring. As any monitor, it gets notifications about job updates
 * and tracks the jobs being restored.
 */
public class RestoreMon extends AbstractMonitor
{
    private final EventLoop eventLoop;

    private final Settings settings;

    private final StateKeeper watchdog;

    private final Map<String, MonitorState> dbMonitorState;

    /**
     * Default constructor of the RestoreMon object
     * @param settings autoUpgrade settings
     */
    public RestoreMon(Settings settings)
    {
        super(settings.getLogger());

        this.dbMonitorState = new HashMap<>();

        this.settings = settings;

        this.eventLoop = EventLoop.newInstance(this.logger);

        this.watchdog = StateKeeper.newInstance(AutoUpgMain.jobsTable, settings);

        this.eventLoop.addLast(new FilesProtector(settings, new SetProtection()))
                .start();

        for (UpgradeConfig uc : settings.getUpgradeConfigEntries())
        {

            this.dbMonitorState.put(uc.getSID(), new MonitorState(uc, this.logger));

        }

    }

    @Override
    public void update(Observable observable, Object arg)
    {
        BackBone update = (BackBone) observable;

        Job job = update.getJob();

        // create a checkpoint on each backbone update
        this.watchdog.createCheckpoint();

        // Considers the possibility that we enter this methods with an already stopped job
        if (job.getOperation() == Operation.STOPPED && job.getStatus() == Status.ERROR)
        {

            job.setMonitored(false);

        }

        this.dbMonitorState.get(job.getDbname()).update(job);

        boolean jobDone = isJobComplete(job);

        informAboutFinishedJob(jobDone, job);

        if (jobDone) {
            this.shutdownCheck();
        }

    }

    @Override
    public void shutdownCheck() {

        this.logger.info(lang.entxt("START"));

        if (this.shutdownInProgress)
        {

            return;

        }

        int jobsPendingToRestore = deriveJobsPendingToRestore();

        if (areTherePendingJobs(jobsPendingToRestore, true))
        {

            return;

        }

        this.eventLoop.stop();

        this.watchdog.stop(); // shuts down the state thread

        this.stopTheParty();

        this.logger.info(lang.entxt("CLOSE"));

    }

    /**
     * Is current Job completed.
     *
     * @param job current job that was updated by the backbone.
     * @return true if is completed; false otherwise
     */
    private boolean isJobComplete(Job job)
    {

        this.logger.info(lang.entxt("START"));

        if (this.settings.isConsole())
        {

            return false;

        }

        if (this.dbMonitorState.get(job.getDbname()).isRestoring())
        {

            return false;

        }

        return job.getOperation() == Operation.STOPPED;

    }

    /**
     * Derives the number of pending jobs.
     *
     * @return an integer number of {@code int} jobs pending.
     */
    private int deriveJobsPendingToRestore()
    {

        return (int) JobsReporter.getAllJobs().stream()
                .filter(job -> !this.isJobComplete(job))
                .count();

    }
}
