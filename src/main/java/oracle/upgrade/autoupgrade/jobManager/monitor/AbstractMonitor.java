package oracle.upgrade.autoupgrade.jobManager.monitor;

import java.util.List;
import java.util.Observer;
import java.util.Set;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * Abstract Observer that contains basic functionality to be reused by every monitor.
 */
public abstract class AbstractMonitor implements Observer {

    final Language lang = Language.getInstance();
    /**
     * Main logger.
     */
    final UpgLogger logger;
    boolean shutdownInProgress = false;

    /**
     * Default no logging logger.
     */
    protected AbstractMonitor() {

        this.logger = Utilities.getNoLoggingLogger();

    }

    AbstractMonitor(UpgLogger logger) {

        this.logger = logger;

    }

    /**
     * Checks whether there is pending work and, if there is none, shuts down the event loop and
     * closes down all objects started by the monitor.
     */
    public abstract void shutdownCheck();

    /**
     * Puts an "exit" command into the inbound commands queue of autoUpgrade and logs every thread
     * that is still alive, except the ones of the "system" thread group.
     */
    void stopTheParty() {

        if (this.shutdownInProgress) {
            return;
        }

        try {

            AutoUpgMain.cmdQueue.put("exit");
            this.shutdownInProgress = true;

        } catch (InterruptedException e) {

            this.logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();

        }

        // Log the threads still alive so that lingering ones can be traced at INFO level.
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        for (Thread thread : threadSet) {

            boolean threadHasGroup = thread.getThreadGroup() != null;

            if (threadHasGroup) {

                boolean isSystemThread = thread.getThreadGroup().getName().equalsIgnoreCase("system");

                if (!isSystemThread) {
                    this.logger.info(lang.entxt("JM_2", thread.getName(), thread.isDaemon()));
                }

            } else {
                this.logger.info(lang.entxt("JM_2", thread.getName(), thread.isDaemon()));
            }
        }
    }

    /**
     * Is there any pending job.
     *
     * @param pendingWork          derived pending work
     * @param checkForRestoredJobs checks if there is at least one job being restored
     *
     * @return true if there is pending work; false otherwise
     */
    boolean areTherePendingJobs(int pendingWork, boolean checkForRestoredJobs) {

        if (pendingWork > 0) {

            this.logger.info(lang.entxt("JM_8", pendingWork, listJobs(JobsReporter.getPendingJobs()),
                    listJobs(JobsReporter.getAbortedJobs()), listJobs(JobsReporter.getFailedJobs())));

            return true;

        } else if (checkForRestoredJobs) {

            List<Job> restoringJobs = JobsReporter.getJobsBeingRestored();

            if (restoringJobs.size() > 0) {

                this.logger.info(lang.entxt("JM_15", restoringJobs.size(), restoringJobs.toString()));

                return true;

            }
        }

        this.logger.info(lang.entxt("JM_9"));

        return false;

    }

    private String listJobs(List<Job> jobs) {

        if (jobs.size() == 0) {
            return "[0]";
        }

        StringBuilder sb = new StringBuilder();

        for (Job job : jobs) {
            sb.append("[").append(job.getJobId()).append("|");
            sb.append(job.getDbname()).append("]");
        }

        return sb.toString();
    }

    /**
     * informs user about job which has finished
     */
    void informAboutFinishedJob(boolean jobDone, Job job) {

        if (!jobDone) return;

        this.logger.info(lang.entxt("JOB_COMPLETED", job.getJobId()), lang.txt("JOB_COMPLETED", job.getJobId()));

        StdUtil.println(lang.entxt("JOB_COMPLETED", job.getJobId()));

        this.logger.info(lang.entxt("JM_COUNTDOWN", job.getJobId()));


    }

}
