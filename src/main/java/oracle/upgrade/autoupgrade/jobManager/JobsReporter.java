package oracle.upgrade.autoupgrade.jobManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class JobsReporter {
    private JobsReporter() {

    }

    public static List<Job> getAllJobs() {
        final Settings settings = Settings.getInstance();
        if (!settings.isSystemRestore()) {
            return new ArrayList<>(AutoUpgMain.jobsTable.values());
        } else {
            final List<Integer> restoreJobs = settings.systemRestoreJobs();
            return AutoUpgMain.jobsTable.values()
                    .stream()
                    .filter(job -> restoreJobs.contains(job.getJobId()))
                    .collect(Collectors.toList());
        }
    }

    public static List<Job> getFinishedJobs() {
        return getAllJobs().stream()
                .filter(JobsMonitor::checkForSuccessfulJob)
                .collect(Collectors.toList());
    }

    public static List<Job> getRunningJobs() {
        return getAllJobs().stream().filter(job -> {
            final Stage targetStage = calculateFinalStage(job.getDbname());
            if (job.getStatus() == Status.ERROR || job.getStatus() == Status.ABORTED) {
                // There is no reason for monitoring a failed job
                return false;
            }
            if (job.getStage() == Stage.SETUP) {
                // If the job is in SETUP, then it is waiting for some schedule, so it is not finished
                // and not running, it is just "waiting"
                return false;
            }
            // If the Stage is not the Target Stage, then Running will always return true
            if (job.getStage() != targetStage) {
                return true;
            }
            // The final check determines that when the job arrives at the final stage, then only
            // report as running if the job is running.
            return job.getStatus() == Status.RUNNING;
        })
                .collect(Collectors.toList());
    }

    public static List<Job> getPendingJobs() {
        return getAllJobs().stream().filter(job -> {
            final Stage targetStage = calculateFinalStage(job.getDbname());
            if (job.getStatus() == Status.ERROR || job.getStatus() == Status.ABORTED) {
                // There is no reason for monitoring a failed job
                return false;
            }
            // If the Stage is not the Target Stage, then Pending will always return true, as the job is
            // either in PAUSED mode or waiting for other jobs to run
            if (job.getStage() != targetStage) {
                return true;
            }
            // The final check determines that when the job arrives at the final stage, then only
            // report as pending if the job is not FINISHED.
            return job.getOperation() != Operation.STOPPED || job.getStatus() != Status.FINISHED;
        })
                .collect(Collectors.toList());
    }

    public static List<Job> getScheduledJobs() {
        return getAllJobs()
                .stream()
                .filter(job -> job.getStage() == Stage.SETUP)
                .collect(Collectors.toList());
    }

    public static List<Job> getFailedJobs() {
        return getAllJobs().stream()
                .filter(job -> job.getStatus() == Status.ERROR)
                .collect(Collectors.toList());
    }

    public static List<Job> getAbortedJobs() {
        return getAllJobs().stream()
                .filter(job -> job.getStatus() == Status.ABORTED)
                .collect(Collectors.toList());
    }

    public static Stage calculateFinalStage(final String oracleSID) {
        // This is the expected final stage.
        return Stage.COMPLETED;
    }

    /**
     *
     * @return a list of jobs that are being restored.
     */

    public static List<Job> getJobsBeingRestored() {
        return getAllJobs().stream()
                .filter(JobsReporter::isJobBeingRestored)
                .collect(Collectors.toList());
    }

    public static List<Job> getRestoredJobs() {
        return getAllJobs().stream()
                .filter(job -> !isJobBeingRestored(job))
                .filter(job -> job.getOperation() == Operation.STOPPED)
                .filter(job -> job.getStatus() == Status.FINISHED)
                .filter(job -> job.getJobContext(ContextValues.job_was_restored).isPresent())
                .collect(Collectors.toList());
    }

    public static boolean isJobBeingRestored(final Job job) {
        final TaskState taskState = AutoUpgMain.restoreQueue.get(job.getJobId());
        return taskState != null &&
                taskState != TaskState.FINISHED &&
                taskState != TaskState.FAILED;
    }
}
