/*
 * Static helpers for the job manager. They persist Settings and the last used job id as serialized
 * files under the config files base, and derive the next job id from that file. When the file is
 * unreadable they fall back to the numbered log directories. They also build a new job's starting
 * record and its directories, and reschedule a stopped job on a ScheduledExecutorService after the
 * delay its start time still requires. The settings and job-id readers are synchronized on the
 * class. saveJobId is not, so persisting the id after calculateJobId is left to the caller.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEvent;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**********************************************************************
 *
 * The class designed to manage helpers for JobManager class
 *
 **********************************************************************/

public class JobManagerUtils {

    private JobManagerUtils() {
    }

    public static synchronized void saveSettings() {
        Language lang = Language.getInstance();
        Settings settings = Settings.getInstance();
        UpgLogger logger = settings.getLogger();

        boolean isDeploy = settings.getDepMode().equals(DeployMode.DEPLOY);
        boolean isUpgrade = settings.getDepMode().equals(DeployMode.UPGRADE);
        // Exactly one of the two is true when the mode is DEPLOY or UPGRADE; every other mode
        // returns without writing.
        boolean canWeSaveStage = isDeploy ^ isUpgrade;

        //only deploy and upgrade modes save the settings
        if (!canWeSaveStage) {
            return;
        }

        String target = settings.getConfigFilesBase()
                + Constants.FILE_SEP + Parameters.SETTINGS.val();

        try {
            // Any IOException is logged and rethrown as IllegalStateException, so a failed save
            // stops the caller.
            ObjectSerializer.serialize(settings, target, logger);
        }
        catch (IOException e) {
            logger.warn(lang.entxt("JS_10", e.getMessage()), e,
                    lang.txt("JS_10", e.getMessage()));
            throw new IllegalStateException(
                    lang.entxt("JS_10", e.getMessage()));
        }
    }

    private static synchronized int readJobId() {

        Settings settings = Settings.getInstance();
        UpgLogger logger = settings.getLogger();
        Language lang = Language.getInstance();

        String target = settings.getConfigFilesBase()
                        + Constants.FILE_SEP + Parameters.JOBS_INDEX.val();

        File file = new File(target);

        // A missing index file, or a path that is not a regular file, means no job id has been
        // saved; calculateJobId turns this -1 into 100.
        if (!file.exists() || !file.isFile()) {
            return -1;
        }

        boolean readError = false;
        int jobId = -1;
        try {
            jobId = (Integer) ObjectSerializer.deserialize(target, logger);

            // A negative stored id is handled like a read failure, so it goes through the
            // directory fallback below.
            if (jobId < 0) {
                throw new IOException(lang.entxt("JS_26"));
            }
        }
        catch (IOException e) {
            readError = true;
            logger.warn(lang.entxt("JS_12", target), e,
                    lang.txt("JS_12", target));
        }

        if (!readError) {
            return jobId;
        }

        //if our file has been damaged, attempt to detect
        //the jobId from the numbered directories in the log directories.
        logger.info(lang.entxt("JS_27"));
        Pattern pattern = Pattern.compile("\\d+");
        jobId = -1;

        List<File> subjects = new ArrayList<>();
        for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
            String logsDirPath = uc.getLogDir();
            File logsDir = new File(logsDirPath);

            logger.info(lang.entxt("JS_28", logsDirPath));

            // A directory qualifies when its name contains a digit anywhere. listFiles returns
            // null when the log directory cannot be listed, and that directory is skipped with a
            // warning.
            File[] tmpSubjects = logsDir.listFiles(candidate -> {
                Matcher matcher = pattern.matcher(candidate.getName());
                return (candidate.isDirectory() && matcher.find());
            });

            if (tmpSubjects == null) {
                logger.warn(lang.entxt("JS_29", logsDirPath),
                        lang.txt("JS_29", logsDirPath));
                continue;
            }

            subjects.addAll(Arrays.asList(tmpSubjects));
        }

        for (File subject : subjects) {
            int newVal = -1;

            try {
                // The whole name must parse. A directory named run7 passes the filter but fails
                // here, leaves newVal at -1 and never raises the maximum.
                newVal = Integer.parseInt(subject.getName());
            }
            catch (NumberFormatException nfe) {
                logger.info(lang.entxt("JS_30", subject.getName()));
            }

            // Keeps the largest id seen across all log directories. For subdirectories 100, 103
            // and 101 the result is 103, and it stays -1 when none parse.
            if (jobId < newVal) { //Find maximal value
                logger.info(lang.entxt("JS_31", jobId, newVal));
                jobId = newVal;
            }
        }

        return jobId;
    }

    public static synchronized int calculateJobId() {

        int jobId = readJobId();

        // With no saved id the first job gets 100. Otherwise the next id is one above the saved or
        // recovered one, so a saved 104 gives 105. Nothing is written back here.
        if (jobId == -1) {
            jobId = 100;//we start from 100
        }
        else {
            jobId += 1;
        }

        return jobId;
    }

    public static Job createJobBluePrint(int jobId, UpgradeConfig uc) {
        Language lang = Language.getInstance();

        // A new job starts in stage SETUP with operation PREPARING and status FINISHED, carrying
        // the JS_7 message.
        Job currentJob = new Job(jobId, uc.getSID());
        currentJob.setStage(Stage.SETUP);
        currentJob.setOperation(Operation.PREPARING);
        currentJob.setStatus(Status.FINISHED);
        currentJob.setMessage(lang.txt("JS_7"));
        currentJob.pulse();

        return currentJob;
    }

    public static void createDirTree(final UpgradeConfig uc) {
        Settings settings = Settings.getInstance();
        UpgLogger logger = settings.getLogger();
        Language lang = Language.getInstance();

        //these directories only:
        List<String> initialDirs = Arrays.asList(
                Directories.JOB_DIRECTORY.name(),
                Directories.STATUS_DIR.name(),
                Directories.TEMP_DIR.name()
        );

        // Only JOB_DIRECTORY, STATUS_DIR and TEMP_DIR from the config's path map are created. A
        // null path for one of them throws NullPointerException. A mkdirs failure is only logged,
        // so the caller carries on.
        for (Map.Entry<String, String> entrySet
                : uc.getPathMaps().entrySet()) {
            String dirName = entrySet.getKey();
            String path = entrySet.getValue();

            if (!initialDirs.contains(dirName)) {
                continue;
            }

            File file = new File(Objects.requireNonNull(path));
            if (!file.exists() && !file.mkdirs()) {
                logger.warn(lang.entxt("MKDIRS_ERROR", dirName),
                        lang.txt("MKDIRS_ERROR", dirName)
                );
            }
        }
    }

    public static void resumeJob(UpgLogger logger, Job pJob, UpgradeConfig ucx,
            ScheduledExecutorService scheduler, Map<String, AbstractJob> jobs) {
        Language lang = Language.getInstance();
        // The job's directories are made before the dispatcher is built.
        JobManagerUtils.createDirTree(ucx);

        logger.info(lang.entxt("JM_27", pJob.getJobId()));

        AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(
                ucx,
                pJob.getJobId(),
                Utilities.createLogger(pJob, ucx),
                Settings.getInstance()
        );

        dispatcher.setProgressEvent(
                ProgressEvent.newJobIDEvent(pJob.getDbname(),
                        new Integer(pJob.getJobId()).toString(),
                        logger));

        // resumeProgress runs before scheduling, so the dispatcher is already resuming when the
        // scheduler first runs it.
        dispatcher.resumeProgress();

        long seconds = calculateJobStartTime(pJob);

        logger.info(lang.entxt("JM_26", pJob.getJobId(), seconds));
        // The delay is the time left until the job's start time, or 0 to run at once; the returned
        // future is kept on the dispatcher.
        dispatcher.setFuture(scheduler.schedule(
                dispatcher, seconds, TimeUnit.SECONDS));

        // Registered under the lower-cased SID, so an earlier dispatcher under the same key is
        // replaced.
        jobs.put(ucx.getSID().toLowerCase(), dispatcher);
        logger.info(lang.entxt("JM_JOB_RESUMED",
                ucx.getSID(), pJob.getJobId()));
    }

    public static long calculateJobStartTime(Job job) {
        Language lang = Language.getInstance();
        LocalDateTime jobTime = job.getStartTime();
        LocalDateTime nowTime = LocalDateTime.now();
        // Positive when the start time is still ahead. ChronoUnit.between truncates, so a start
        // 90.7 seconds away gives 90, and one less than a second away gives 0.
        long seconds = ChronoUnit.SECONDS.between(nowTime, jobTime);

        // A future start also records the JS_4 detail with the computed start time. A start time
        // now or already past gives 0, meaning run immediately.
        if (seconds > 0) {
            job.setDetails(
                    lang.txt("JS_4", nowTime.plus(seconds, ChronoUnit.SECONDS))
            );

            return seconds;
        }
        return 0;
    }

    public static void saveJobId(int jobId) {
        Settings settings = Settings.getInstance();
        UpgLogger logger = settings.getLogger();
        Language lang = Language.getInstance();

        String target = settings.getConfigFilesBase()
                + Constants.FILE_SEP + Parameters.JOBS_INDEX.val();

        try {
            // Writes the id to the same index file that readJobId reads. A failure is logged and
            // rethrown as IllegalStateException.
            ObjectSerializer.serialize(jobId, target, logger);
        }
        catch (IOException e) {
            logger.error(lang.entxt("JS_8", target), e);
            throw new IllegalStateException(
                    lang.entxt("JS_9", target));
        }
    }
}
