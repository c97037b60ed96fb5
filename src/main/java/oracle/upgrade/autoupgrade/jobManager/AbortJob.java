/*
 * Aborts a running upgrade job and tracks the abort in the shared AutoUpgMain.abortQueue. The
 * constructor checks once whether the job in AutoUpgMain.jobsTable is already ABORTED; if not, it
 * marks the job PREPARING. abortJobNo finds the job's dispatcher by lowercased database name and
 * moves the entry to IN_PROGRESS. It then fires the dispatcher's kill switch and waits, cancelling
 * with interruption if the job is still running. Finally it records FINISHED or FAILED, and
 * ABORTED on the job and its report, and removes the dispatcher from the table. The constructor
 * requires jobNo to be present in jobsTable.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.utils.errors.UPG1605;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class AbortJob extends BackBone {

    private final Language lang = Language.getInstance();
    private final int jobNo;
    private final UpgLogger logger;
    private final Map<String, AbstractJob> dispatchersTable;
    /**
     * Fixed at construction, so a status change made afterwards is not seen by abortJobNo.
     */
    private final boolean alreadyAborted;

    public AbortJob(int jobNo, Map<String, AbstractJob> dispatchersTable, UpgLogger logger) {

        // Registers the job number with the base class, whose getJob and updateStatusAndMessage
        // are used when the abort finishes.
        super.setJobId(jobNo);
        this.jobNo = jobNo;
        this.logger = logger;
        this.dispatchersTable = dispatchersTable;
        this.alreadyAborted = AutoUpgMain.jobsTable.get(jobNo).getStatus() == oracle.upgrade.commons.pojos.tracing.Status.ABORTED;

        if (!this.alreadyAborted)
            /*
            Mark the abort as pending; it moves to IN_PROGRESS once the killSwitch is activated.
             */
            AutoUpgMain.abortQueue.put(jobNo, TaskState.PREPARING);

    }

    public void abortJobNo() {
        Job job = AutoUpgMain.jobsTable.get(jobNo);

        // A repeated abort only logs a warning: the queue entry, the job and the dispatchers table
        // are left untouched.
        if (this.alreadyAborted) {
            this.logger.warn(lang.entxt("JOB_ABORT_DOUBLE", job.getJobId(),
                            job.getDbname(), job.getStatusName()),
                    lang.txt("JOB_ABORT_DOUBLE", job.getJobId(), job.getDbname(), job.getStatusName()));
            return;
        }

        // Uses the same lowercased key that is removed from the table when the abort ends.
        AutoUpgDispatcher dispatcher = (AutoUpgDispatcher) dispatchersTable.get(job.getDbname().toLowerCase());
        // Taken before the kill switch, so the waits, the cancel and the final checks all look at
        // the same scheduled task.
        ScheduledFuture<?> future = dispatcher.getFuture();

        // Errors while killing the job are logged and suppressed.
        try {
            this.logger.warn(lang.entxt("JOB_KILL_SWITCH", jobNo, job.getDbname()),
                    lang.txt("JOB_KILL_SWITCH", jobNo, job.getDbname()));

            // Set before killSwitch so the queue shows the abort as running while the kill is in
            // progress.
            AutoUpgMain.abortQueue.put(jobNo, TaskState.IN_PROGRESS);

            dispatcher.killSwitch();

            this.logger.warn(lang.entxt("JOB_THREAD_CLEAN", jobNo, job.getDbname()),
                    lang.txt("JOB_THREAD_CLEAN", jobNo, job.getDbname()));

        } catch (UPG1605 x) {
            // UPG1605 from the kill switch means the current stage cannot be killed; the text goes
            // to the log, the job details and stderr, and the wait and cancel below still run.
            this.logger.warn(lang.entxt("JOB_UNSUPPORTED_STAGE", jobNo, job.getStageName()),
                    lang.txt("JOB_UNSUPPORTED_STAGE", jobNo, job.getStageName()));
            // Keep on going - there is not much we can do
            job.setDetails(lang.txt("JOB_UNSUPPORTED_STAGE", jobNo, job.getStageName()));
            StdUtil.errPrintln(lang.txt("JOB_UNSUPPORTED_STAGE", jobNo, job.getStageName()));
        } catch (Exception x) {
            // Any other failure is logged with its stack trace and copied to the job details; the
            // abort still goes on.
            this.logger.error(lang.entxt("JOB_THREAD_ERR", jobNo, job.getDbname(), x.getMessage()), x,
                    lang.txt("JOB_THREAD_ERR", jobNo, job.getDbname(), x.getMessage()));
            job.setDetails(lang.txt("JOB_THREAD_ERR", jobNo, job.getDbname(), x.getMessage()));
        }

        // Give the job up to 10 seconds to stop on its own.
        waitForJobToFinish(future, dispatcher, 10);

        // If still not finished, interrupt
        if (!future.isDone()) {
            // Reached only after the first wait of up to 10 one-second sleeps.
            this.logger.warnBoth("INTERRUPTING_JOB", this.jobNo);
            // Cancel and interrupt the running thread
            future.cancel(true);
            // Gives the interrupted task up to 10 more seconds, so the two waits together take at
            // most about 20 seconds.
            waitForJobToFinish(future, dispatcher, 10);
        }

        // Covers a task that was cancelled before its dispatcher started, which counts as a clean
        // abort.
        boolean jobNeverRan = !dispatcher.isStarted() && future.isCancelled();
        // FAILED only when the task is still not done and it had actually started; every other
        // case is treated as finished.
        if (!future.isDone() && !jobNeverRan) {
            AutoUpgMain.abortQueue.put(jobNo, TaskState.FAILED);
        } else {
            AutoUpgMain.abortQueue.put(jobNo, TaskState.FINISHED);
            job.setDetails(lang.txt("JOB_THREAD_DONE", jobNo, job.getDbname()));
            this.logger.info(lang.entxt("JOB_THREAD_DONE", jobNo, job.getDbname()),
                    lang.txt("JOB_THREAD_DONE", jobNo, job.getDbname()));
            // The base status and the dispatcher's status report both get ABORTED with the same
            // KILLED_JOB message.
            super.updateStatusAndMessage(oracle.upgrade.commons.pojos.tracing.Status.ABORTED,
                    lang.txt("KILLED_JOB", super.getJob().getJobId()));

            dispatcher.updateStatusReport(oracle.upgrade.commons.pojos.tracing.Status.ABORTED, "", lang.txt("KILLED_JOB", super.getJob().getJobId()));
        }

        // Remove from the dispatchers table
        dispatchersTable.remove(job.getDbname().toLowerCase());
    }


    /**
     * Sleeps one second per loop, up to `seconds` times. It stops early once the future is done or
     * the dispatcher is not started, so a job that never started returns at once. For example,
     * with seconds = 10 and a task that ends after 3 s, it returns after about 3 sleeps.
     */
    private void waitForJobToFinish(ScheduledFuture<?> future, AutoUpgDispatcher dispatcher,  int seconds ) {
        int i = 0;
        while (i < seconds && !future.isDone() && dispatcher.isStarted()) {
            try {
                TimeUnit.SECONDS.sleep(1);
                i++;
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and stops waiting early; the caller then goes on
                // with its checks.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
