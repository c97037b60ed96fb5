/*
 * Once a minute, aborts running jobs that stay too long in one stage. The constructor fills a
 * stage-to-minutes map chosen by the deployment mode. Stages that are absent or marked UNLIMITED
 * are never timed. run takes each running job's current stage and measures every mark for that
 * stage from start to end, or to now if open. When a mark reaches the limit, it logs an error and
 * queues an abort command for that job on AutoUpgMain.cmdQueue.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Mark;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageStopper extends TimerEvent {

    private final Language lang = Language.getInstance();
    /**
     * Sentinel limit; map values are unboxed when compared, so a stored -1 means no time limit.
     */
    private static final int UNLIMITED = -1;
    /**
     * Static limits in minutes, read from the Settings singleton when the class is first loaded,
     * so Settings must already be set up by then.
     */
    private static final int MAX_FIXUP_TIME_MINUTES = Settings.getInstance()
            .sysIntParam(SysParameter.DB_PRE_CHECK_ABORT_TIMER);
    private static final int MAX_GRP_TIME_MINUTES = Settings.getInstance()
            .sysIntParam(SysParameter.DB_GRP_ABORT_TIMER);
    private static final int MAX_UPGRADE_TIME_MINUTES = Settings.getInstance()
            .sysIntParam(SysParameter.DB_UPGRADE_ABORT_TIMER);

    private final UpgLogger logger;

    /**
     * Stages without a key behave like UNLIMITED in run.
     */
    private final Map<Stage, Integer> thresholds = new LinkedHashMap<>();

    public StageStopper(final Settings settings) {
        this.logger = settings.getLogger();
        // Any mode not listed leaves the map empty, so run never aborts anything.
        switch (settings.getDepMode()) {
            case FIXUPS: {
                thresholds.put(Stage.SETUP, StageStopper.UNLIMITED);
                thresholds.put(Stage.PRECHECKS, StageStopper.UNLIMITED);
                // In FIXUPS mode only PREFIXUPS is timed.
                thresholds.put(Stage.PREFIXUPS, StageStopper.MAX_FIXUP_TIME_MINUTES);
            } break;
            case ANALYZE: {
                thresholds.put(Stage.SETUP, StageStopper.UNLIMITED);
                thresholds.put(Stage.PRECHECKS, StageStopper.UNLIMITED);
            } break;
            case DEPLOY: {
                thresholds.put(Stage.SETUP, StageStopper.UNLIMITED);
                thresholds.put(Stage.PREUPGRADE, StageStopper.UNLIMITED);
                thresholds.put(Stage.PRECHECKS, StageStopper.UNLIMITED);
                thresholds.put(Stage.GRP, StageStopper.MAX_GRP_TIME_MINUTES);
                thresholds.put(Stage.PREFIXUPS, StageStopper.MAX_FIXUP_TIME_MINUTES);
                thresholds.put(Stage.DRAIN, StageStopper.UNLIMITED);
                thresholds.put(Stage.DBUPGRADE, StageStopper.MAX_UPGRADE_TIME_MINUTES);
                thresholds.put(Stage.POSTCHECKS, StageStopper.UNLIMITED);
                thresholds.put(Stage.POSTFIXUPS, StageStopper.MAX_FIXUP_TIME_MINUTES);
                thresholds.put(Stage.POSTUPGRADE, StageStopper.UNLIMITED);
            } break;
            case UPGRADE: {
                thresholds.put(Stage.SETUP, StageStopper.UNLIMITED);
                // UPGRADE mode starts at DBUPGRADE, so only DBUPGRADE and POSTFIXUPS are timed.
                thresholds.put(Stage.DBUPGRADE, StageStopper.MAX_UPGRADE_TIME_MINUTES);
                thresholds.put(Stage.POSTCHECKS, StageStopper.UNLIMITED);
                thresholds.put(Stage.POSTFIXUPS, StageStopper.MAX_FIXUP_TIME_MINUTES);
            } break;
            default:
                break;
        }

    }

    /**
     * Check every minute
     *
     * @return number of seconds between executions
     */
    @Override
    int timer() {
        // With the default initialDelay of 0, the first check comes 60 seconds after registration.
        return 60;
    }

    /**
     * This is called to regularly stop stages that take too long to execute.
     * Each stage has a max threshold defined by the DepMode. When that threshold
     * is reached, an abort of the job is requested.
     */
    @Override
    public void run() {
        final List<Job> jobs = JobsReporter.getRunningJobs();
        for (Job job : jobs) {
            final Stage stage = job.getStage();
            if (!thresholds.containsKey(stage)) {
                continue;
            } else if (thresholds.get(stage) == StageStopper.UNLIMITED) {
                continue;
            }
            // Unboxed once here; the value is in minutes.
            int maxMinutesInThisStage = thresholds.get(stage);
            final List<Mark> marks = job.getMarks();
            // Every mark for the current stage is checked, and each one over the limit queues its
            // own abort.
            for (Mark mark : marks) {
                if (mark.getStage() != stage) {
                    continue;
                }
                final Optional<LocalDateTime> startTime = mark.getStart();
                final Optional<LocalDateTime> endTime = mark.getEnd();
                // A mark with no start time cannot be measured and is skipped.
                if (startTime.isPresent()) {
                    // Example: limit 30, start 10:00, no end, now 10:31 gives 31, which is at
                    // least 30, so the job is aborted; minutes are truncated.
                    if ((startTime.get()
                            .until(endTime.orElse(LocalDateTime.now()), ChronoUnit.MINUTES))
                            >= maxMinutesInThisStage) {
                        logger.error(
                            lang.entxt(
                                "SS_1",
                                job.getJobId(),
                                job.getDbname(),
                                stage.name(),
                                maxMinutesInThisStage
                            ),
                            lang.txt(
                                "SS_1",
                                job.getJobId(),
                                job.getDbname(),
                                stage.name(),
                                maxMinutesInThisStage
                            )
                        );
                        try {
                            // The abort runs elsewhere; if the job is still running in this stage
                            // a minute later, another abort is queued. An interrupted put drops
                            // this request until the next pass.
                            AutoUpgMain.cmdQueue.put("abort -job " + job.getJobId());
                        } catch (InterruptedException ignore) {

                        }
                    }
                }
            }

        }
    }
}
