/*
 * Periodically oversees jobs. The constructor builds one DBMonitor per job known at that moment.
 * Each run first sets a countdown message on scheduled jobs whose start time lies ahead. It then
 * checks each running, monitored job for a hang based on its last update time and runs that job's
 * DBMonitor. A hang is reported to stderr and the warning log once. The shared MonitorState map,
 * keyed by database name, keeps it from repeating until MonitorState.update clears the flag.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.DBMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Status;

public class MonAssistant extends TimerEvent {

    private final Language lang = Language.getInstance();

    private final UpgLogger logger;

    private final Map<Integer, DBMonitor> dbMonitors = new HashMap<>();
    /**
     * Minutes without a job update after which the job counts as hung; read from the heartbeat
     * retries parameter.
     */
    private final int jobTimeoutThreshold;

    private final int timer;

    /**
     * This will cache a state of a job, so the messages displayed to the console and
     * the log will not show duplicated entries
     */
    private final Map<String, MonitorState> dbMonitorState;
    private final Settings settings;

    public MonAssistant(final Settings settings,
                        final Map<String, MonitorState> dbMonitorState) {
        this.logger = settings.getLogger();
        this.dbMonitorState = dbMonitorState;
        this.settings = settings;
        this.jobTimeoutThreshold = settings.sysIntParam(SysParameter.HEARTBEAT_HEARTBEAT_RETRIES);
        // Six heartbeat sleeps per run; a parameter value of 10 gives a 60 second timer.
        this.timer = settings.sysIntParam(SysParameter.HEARTBEAT_HEARTBEAT_SLEEP) * 6;
        this.logger.info(lang.entxt("START"));
        // Only jobs present now get a DBMonitor; in system-restore mode getAllJobs limits these to
        // the restore jobs.
        for (Job job : JobsReporter.getAllJobs()) {
            dbMonitors.put(job.getJobId(),
                    new DBMonitor(
                            job,
                            settings.findUpgradeConfigFromSID(job.getDbname()),
                            settings.getDepMode(),
                            logger
                    ));
        }
    }

    @Override
    public int timer() {
        return timer;
    }

    @Override
    public int initialDelay() {
        // Together with the timer, the first run happens 60 seconds plus one full timer after
        // registration.
        return 60;
    }

    @Override
    public void run() {
        // ============================================================================
        // Analyze any scheduled job
        // ============================================================================
        final List<Job> scheduledJobs = JobsReporter.getScheduledJobs();
        for (Job job : scheduledJobs) {

            final LocalDateTime now = LocalDateTime.now();
            final LocalDateTime startTime = job.getStartTime();
            // A job without a start time cannot get a countdown, so it is only logged and skipped.
            if (startTime == null) {
                logger.info(lang.entxt("JS_40", job.getJobId()));
                continue;
            }
            // Shows whole minutes until start, truncated: a start 90 seconds away shows 1. Aborted
            // scheduled jobs keep their current message.
            if (startTime.compareTo(now) > 0 && job.getStatus() != Status.ABORTED) {
                job.setMessage(lang.entxt("JS_39", now.until(startTime, ChronoUnit.MINUTES)));
            }
        }

        // ============================================================================
        // Watchout for jobs that are hung and also perform LTS checks
        // ============================================================================
        final List<Job> runningJobs = JobsReporter.getRunningJobs();

        // Running excludes failed, aborted and SETUP jobs, so only jobs past scheduling are
        // hang-checked.
        for (Job job : runningJobs) {
            logger.info(lang.entxt("JM_START", job.getJobId(), job.getDbname()));
            if (!job.isMonitored()) {
                logger.info(lang.entxt("JM_SKIP", job.getJobId(), job.getDbname()));
            } else {
                checkForHungJob(job);
                // LTS Checks that every 6 heartbeat checks will make sure the database
                // is doing well and also that there is enough disk space to continue to operate
                DBMonitor monitor;
                // Null for jobs added after construction; those get hang checks but no database
                // monitoring.
                if ((monitor = dbMonitors.get(job.getJobId())) != null) {
                    monitor.runDBMonitors();
                }
            }
        }
    }


    private void checkForHungJob(final Job job) {
        // If the job was updated at least in the threshold time, then nothing to
        // report here as the job is still running
        final LocalDateTime lastUpdate = job.getLastUpdate();
        final LocalDateTime cTime = LocalDateTime.now();
        // until truncates, so 4 minutes 59 seconds counts as 4; with a threshold of 5 the report
        // comes at 5 full minutes.
        final long minutesPassed = lastUpdate.until(cTime, ChronoUnit.MINUTES);
        logger.info(lang.entxt(
                "JM_JOB_INSPECTION",
                job.getJobId(),
                job.getDbname(),
                cTime,
                lastUpdate,
                minutesPassed
        ));
        if (minutesPassed >= jobTimeoutThreshold) {
            reportHungJob(job, minutesPassed);
        }
    }

    private void reportHungJob(final Job job, final long minutesPassed) {
        // Skip reporting a job that already reported hanging
        if (dbMonitorState.get(job.getDbname()).isHanging()) {
            return;
        }
        logger.info(lang.entxt("JM_HUNGJOB", job.getDbname()));
        // Fails fast if no configuration matches the database name, before anything is printed.
        final UpgradeConfig uc = Objects.requireNonNull(settings.findUpgradeConfigFromSID(job.getDbname()));
        // The same report text goes to the console and to the log, so both show the job directory
        // and minutes idle.
        System.err.print(lang.txt(
                "JM_HUNGJOB_REPORT",
                job.getJobId(),
                job.getDbname(),
                job.getStageName(),
                job.getOperationName(),
                job.getStatusName(),
                job.getMessage(),
                uc.path(Directories.JOB_DIRECTORY.name()),
                minutesPassed
        ));
        logger.warn(lang.txt(
                "JM_HUNGJOB_REPORT",
                job.getJobId(),
                job.getDbname(),
                job.getStageName(),
                job.getOperationName(),
                job.getStatusName(),
                job.getMessage(),
                uc.path(Directories.JOB_DIRECTORY.name()),
                minutesPassed
        ));
        // Set only after reporting; the next MonitorState.update clears it again.
        dbMonitorState.get(job.getDbname()).setHanging();
    }

}
