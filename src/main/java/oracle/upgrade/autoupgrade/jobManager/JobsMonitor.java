/*
 * A single shared observer that routes job notifications. When the observable carries a progress
 * event, that event goes to ProgressManager. Everything else is passed, under a class-wide lock,
 * to a delegate monitor chosen once from the configured monitor type. The NONE type uses a
 * delegate that ignores both calls. The class also decides whether a job ended successfully.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Observable;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.monitor.AbstractMonitor;
import oracle.upgrade.autoupgrade.jobManager.monitor.DeployTypeMon;
import oracle.upgrade.autoupgrade.jobManager.monitor.RestoreMon;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEvent;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Status;

/**********************************************************************
 *
 * Monitor background job.
 *
 **********************************************************************/
public final class JobsMonitor
        extends AbstractMonitor {

    /**
     * Chosen in the constructor from Settings.getMonitorType and fixed for the life of the
     * singleton.
     */
    private final AbstractMonitor monitor;

    private static JobsMonitor jobsMonitor = null;

    /**
     * Built on first call from the current Settings, so the monitor type in force then decides the
     * delegate for all later calls.
     */
    public static JobsMonitor getInstance() {
        if (jobsMonitor == null) {
            jobsMonitor = new JobsMonitor(Settings.getInstance());
        }

        return jobsMonitor;
    }

    private JobsMonitor(final Settings settings) {
        Language.getInstance();

        Settings.MonitorType monitorType = settings.getMonitorType();

        switch (settings.getMonitorType()) {
            case DEPLOY:
                this.monitor = new DeployTypeMon(settings);
                break;
            case RESTORE:
                this.monitor = new RestoreMon(settings);
                break;
            case NONE:
                this.monitor = new AbstractMonitor() {
                    @Override
                    public void shutdownCheck() {
                    }

                    @Override
                    public void update(Observable o, Object arg) {
                    }
                };
                break;
            default:
                throw new IllegalArgumentException(monitorType.name());
        }

        // Progress tracking is reset whenever the monitor is built.
        ProgressManager.reset();
    }

    @Override
    public void update(Observable observable, Object arg) {

        // The observable must be a BackBone. When it carries a progress event, only the progress
        // manager is told, and the delegate monitor never sees that notification.
        ProgressEvent pEvent = ((BackBone) observable).getProgressEvent();

        if (pEvent != null) {
            try {
                ProgressManager pManager = ProgressManager.getInstance();
                pManager.updateProgress(pEvent);
            }
            catch (Exception e) {
                // A failed progress update is logged through the event's own logger and does not
                // reach the observable.
                pEvent.getLogger().warn(e.getMessage());
            }

            return;
        }

        // The class lock allows only one delegate update at a time, across all observables and
        // threads.
        synchronized (JobsMonitor.class) {
            this.monitor.update(observable, arg);
        }
    }

    @Override
    public void shutdownCheck() {
        monitor.shutdownCheck();
    }

    /**
     * Checks whether the given job has finished successfully
     *
     * @param job the job object to be checked
     * @return true if the job ended in its final stage, finished and stopped
     */
    public static boolean checkForSuccessfulJob(final Job job) {
        // A job without an end time is never counted as successful, whatever its stage or status.
        if (job.getEndTime() == null) {
            return false;
        }

        // Success also needs the job's stage to equal the final stage JobsReporter computes for
        // its trimmed database name, with status FINISHED and operation STOPPED.
        return job.getStage() == JobsReporter
                .calculateFinalStage(job.getDbname().trim())
                && job.getStatus() == Status.FINISHED
                && job.getOperation() == Operation.STOPPED;
    }

}
