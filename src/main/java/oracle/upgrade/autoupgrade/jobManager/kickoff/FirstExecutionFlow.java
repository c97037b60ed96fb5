/*
 * Schedules one upgrade job for each configured entry on the first run. For each entry it
 * allocates a job ID, adds paths and a job record to jobsTable, and works out a start delay. It
 * then wraps the entry in a dispatcher, which the scheduler runs after that delay and which is
 * recorded in the shared jobs map under the lowercase SID. Entries whose start time is NOW are
 * spaced by a fixed gap tracked in globalDelay, which carries over from one entry to the next, so
 * the order of the entries decides their delays.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

class FirstExecutionFlow extends AbstractFlow {

    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();
    private final Map<String, AbstractJob> jobs;
    private final ScheduledExecutorService scheduler;
    private final UpgLogger logger;
    /**
     * Gap in seconds between consecutive NOW jobs: 80 in DEPLOY mode, 4 otherwise.
     */
    private final long timeDistance;
    /**
     * Delay of the most recent NOW job. It starts at minus one gap so the first NOW job gets 0,
     * giving 0, 80, 160 seconds in DEPLOY mode.
     */
    private long globalDelay;

    FirstExecutionFlow(UpgLogger logger, ScheduledExecutorService scheduler, Map<String, AbstractJob> jobs) {
        this.logger = logger;
        this.scheduler = scheduler;
        this.jobs = jobs;
        this.timeDistance = calculateTimeDistance();
        this.globalDelay = -1 * timeDistance;
    }

    private long calculateTimeDistance() {
        if (settings.getDepMode() == DeployMode.DEPLOY) {
            return 80L;
        } else {
            return 4L;
        }
    }

    /**
     * Holds a delay in seconds and the start time shown for the job. The no-argument form is used
     * when the start time cannot be worked out and means one second from now.
     */
    private static class TimeRecord {
        long delay = 1L;
        LocalDateTime dateTime = LocalDateTime.now();

        TimeRecord(long delay, LocalDateTime dateTime) {
            this.dateTime = dateTime;
            this.delay = delay;
        }

        TimeRecord() {
        }
    }

    /**
     * NOW jobs take the next staggered slot. Any other start time becomes the seconds from now
     * until the parsed time, plus whatever stagger earlier NOW jobs have already used.
     */
    private TimeRecord calculateJobInitialDelay(UpgradeConfig uc, int jobId) {
        if (uc.getStartTime().equalsIgnoreCase("NOW")) {
            globalDelay += timeDistance;
            return new TimeRecord(globalDelay, LocalDateTime.now().plus(globalDelay, ChronoUnit.SECONDS));
        }

        LocalDateTime nowTime = LocalDateTime.now();
        try {
            LocalDateTime jobTime = calculateJobTime(uc);

            // This is negative when the requested time has already passed, and the scheduler
            // treats a negative delay as a request to run at once.
            long seconds = ChronoUnit.SECONDS.between(nowTime, jobTime);

            if (seconds > 0) {
                logger.infoBoth("JS_2", settings.getDepMode().name(), uc.getSID(), uc.getStartTime(), nowTime, seconds);
                // The job must already be in jobsTable, which processUpgradeConfigEntry ensures by
                // saving it first. The message counts the whole minutes left.
                AutoUpgMain.jobsTable.get(jobId).setMessage(lang.entxt("JS_39", nowTime.until(jobTime, ChronoUnit.MINUTES)));
            }

            // globalDelay is still negative if no NOW job came first, so it is clamped to zero.
            // For example, after two NOW jobs in DEPLOY mode (globalDelay 80), a job due in 600
            // seconds waits 680.
            final long delay = Math.max(globalDelay, 0L) + seconds;

            LocalDateTime finalStartTime;
            if (uc.getStartTime().equalsIgnoreCase("NOW")) {
                finalStartTime = jobTime.plus(delay, ChronoUnit.SECONDS);
            } else {
                finalStartTime = jobTime;
            }
            return new TimeRecord(delay, finalStartTime);
        } catch (Exception e) {
            logger.warnBoth("JS_3", jobId, uc.getSID(), uc.getStartTime(), nowTime);
            return new TimeRecord();
        }
    }

    /**
     * The order matters: the job record must be in jobsTable before the delay step writes its
     * message and before it is read back for scheduling. The finally block passes the ID to
     * saveJobId even when a step throws.
     */
    private void processUpgradeConfigEntry(UpgradeConfig uc) {
        logger.info(lang.entxt("JS_20", uc.getSID()));
        int jobId = JobManagerUtils.calculateJobId();
        try {
            JmUtils.addPaths(uc, jobId, settings);
            saveJobData(jobId, uc);
            JobManagerUtils.createDirTree(uc);
            TimeRecord record = calculateJobInitialDelay(uc, jobId);
            Job currentJob = AutoUpgMain.jobsTable.get(jobId);
            scheduleJob(currentJob, record, uc);
        } finally {
            JobManagerUtils.saveJobId(jobId);
        }
    }

    void scheduleJob(Job currentJob, TimeRecord record, UpgradeConfig uc) {
        LocalDateTime jobStartTime = record.dateTime;
        final long delay = record.delay;
        currentJob.setStartTime(jobStartTime.atZone(ZoneId.systemDefault()).toLocalDateTime());
        currentJob.setDetails(lang.txt("JS_4", jobStartTime));

        // cloned deployments start after a short fixed delay
        long activeDelay;
        if (uc.getClonedDBs().size() == 0) {
            activeDelay = delay;
        } else {
            activeDelay = 5L;
        }
        UpgLogger jobLogger = Utilities.createLogger(currentJob, uc);
        AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(uc, currentJob.getJobId(), jobLogger, settings);
        ScheduledFuture<?> future = scheduler.schedule(dispatcher, activeDelay, TimeUnit.SECONDS);

        dispatcher.setFuture(future);
        logger.info(lang.entxt("JS_24", uc.getSID(), currentJob.getJobId()));
        // Keys are lowercased SIDs, so two entries whose SIDs differ only in case overwrite each
        // other here while both stay scheduled.
        jobs.put(uc.getSID().toLowerCase(), dispatcher);
        logger.info(lang.entxt("JOBMANAGER_JOB_LAUNCHED", uc.getSID(), currentJob.getJobId()));
    }

    /**
     * The first entry that fails stops the loop with an IllegalStateException. Entries scheduled
     * before it stay scheduled, and settings are saved only when every entry succeeds.
     */
    @Override
    void executeWorkFlow() {
        for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
            try {
                processUpgradeConfigEntry(uc);
            } catch (Exception e) {
                logger.error(lang.entxt("JS_6"), e);
                throw new IllegalStateException(lang.txt("JS_32"));
            }
        }
        logger.info(lang.entxt("JS_5"));
        JobManagerUtils.saveSettings();
    }

    /**
     * A start time that matches the relative-time pattern anywhere is taken as an offset from now.
     * Anything else must be an absolute time in dd/MM/yyyy HH:mm:ss form, or parse throws and the
     * caller falls back.
     */
    private LocalDateTime calculateJobTime(UpgradeConfig uc) {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

        Pattern addTimePattern = ConfigUtils.startTimePattern();;
        Matcher addTimeExp = addTimePattern.matcher(uc.getStartTime());
        if (addTimeExp.find()) {
            return calculateStartTimeFromExpression(addTimeExp);
        } else {
            return LocalDateTime.parse(uc.getStartTime(), formatter);
        }
    }

    /**
     * Groups 1 and 2 give a number and a unit, and groups 3 and 4 give an optional second pair.
     * Non-digits are stripped from the numbers, so "+2" with unit "h" gives 120 minutes, and a
     * further "30" with "m" makes 150. Any error yields the current time.
     */
    private LocalDateTime calculateStartTimeFromExpression(Matcher m) {
        logger.info(lang.entxt("START"));
        try {
            logger.info("m.group(0) " + m.group(0) + " m.groupCount() " + m.groupCount());
            long minutes = 0;
            String regex = "[^\\d]";
            String part0 = m.group(1).toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
            String part1 = m.group(2).toLowerCase(Locale.ENGLISH);
            logger.info("part0, part1) " + part0 + "," + part1);
            //only convert in mn
            long delta = convert(part0, part1);
            logger.info("convert(part0, part1) " + Long.toString(delta));
            minutes += delta;
            if (m.group(3) != null && m.group(4) != null) {
                String part2 = m.group(3).toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
                String part3 = m.group(4).toLowerCase(Locale.ENGLISH);
                logger.info("part3, part4 " + part2 + "," + part3);
                //only convert in mn
                delta = convert(part2, part3);
                logger.info("convert(part3, part4) " + Long.toString(delta));
                minutes += delta;
            }
            logger.info(lang.entxt("END"));
            return LocalDateTime.now().plus(minutes, ChronoUnit.MINUTES);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return LocalDateTime.now();
        }
    }

    /**
     * Only "h", after the caller has lowercased it, means hours; every other unit counts as
     * minutes. A number that does not parse, including one too large for a long, adds 0 after a
     * warning.
     */
    private long convert(String number, String unit) {
        try {
            long n = Long.parseLong(number);
            long count;
            if (unit.compareTo("h") == 0) {
                count = n * 60L;
            } else {
                count = n;
            }
            return count;
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        return 0;
    }
}
