package oracle.upgrade.autoupgrade.utils.schema;

import java.io.File;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.JobStage;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgStage;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.DispatcherChooser;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Mark;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

/**
 * Common utilities used by the AUTO modules
 */
public class Utilities
{

    private final UpgLogger logger;

    private final static Language lang = Language.getInstance();

    /**
     * Creates a new instance of the utilities class.
     *
     * @param logger
     */
    public Utilities(UpgLogger logger)
    {
        this.logger = logger;
    }

    /**
     * Utility to delete files and directories
     *
     * @param file
     * @return
     */
    public static boolean deleteDirContent(File file)
    {
        File[] listFiles = null;

        if (file == null)
        {
            return false;
        }

        if (file.isFile())
        {
            return file.delete();
        }

        if (!file.isDirectory())
        {
            return false;
        }

        listFiles = file.listFiles();

        if ((listFiles != null) && (listFiles.length > 0))
        {

            for (File f : listFiles)
            {
                if (!deleteDirContent(f))
                {
                    return false;
                }
            }
        }

        return file.delete();

    }

    /**
     * Write aryList to filePath
     *
     * @param aryList
     * @param filePath
     * @exception UpgException
     */
    @SuppressWarnings("unchecked")
    public void autoWriteAryToFile(List<String> aryList,
                                   String filePath)
            throws UpgException
    {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("WRITING_FILE",
                filePath));
        try
        {
            oracle.upgrade.commons.helpers.Utilities.writeAryToFile(aryList, filePath);
        }
        catch (UpgException e)
        {
            String msgeng = lang.entxt("ERROR_WRITING_FILE",
                    filePath,
                    e.getMessage());
            String msgloc = lang.txt("ERROR_WRITING_FILE",
                    filePath,
                    " ");
            logger.error(msgeng, msgloc);
            throw new UpgException(msgeng);
        }
        logger.info(lang.entxt("END") + lang.entxt("WRITING_FILE",
                filePath));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Divide lists to batches
     *
     * @param source
     * @param length
     * @param <T>
     * @return
     */
    public static <T> Stream<List<T>> batches(List<T> source, int length)
    {
        if (length <= 0)
        {
            throw new IllegalArgumentException("length = " + length);
        }
        int size = source.size();
        if (size <= 0)
        {
            return Stream.empty();
        }
        int fullChunks = (size - 1) / length;
        return IntStream.range(0, fullChunks + 1)
                .mapToObj(n -> source.subList(n * length, n == fullChunks ?
                        size : (n + 1) * length));
    }

    /**
     * Read a file to an array where file lines are elements of the array
     *
     * @param filePath
     * @return
     * @throws UpgException
     */
    @SuppressWarnings("unchecked")
    public List<String> autoReadFileToAry(String filePath)
            throws UpgException
    {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("READING_FILE",
                filePath));
        List<String> retFileAry;
        try
        {
            retFileAry = new ArrayList<>(oracle.upgrade.commons.helpers.Utilities.readFileToAry(filePath));
        }
        catch (IllegalArgumentException e)
        {
            String msgeng = lang.entxt("ERROR_READING_FILE",
                    filePath,
                    e.getMessage());
            String msgloc = lang.txt("ERROR_READING_FILE",
                    filePath,
                    " ");
            logger.error(msgeng, msgloc);
            throw new UpgException(msgeng);
        }
        logger.info(lang.entxt("END") + lang.entxt("READING_FILE",
                filePath));
        logger.info(lang.entxt("STOP"));
        return retFileAry;
    }

    /**
     * Copies the src file to target.
     *
     * @param src
     * @param target
     * @throws UpgException
     */
    public void autoCopyFile(String src, String target)
            throws UpgException
    {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("COPY_FILE", src, target));
        try
        {
            oracle.upgrade.commons.helpers.Utilities.copyFile(src, target);
        }
        catch (UpgException e)
        {
            String msgeng = lang.entxt("COPY_FILE_FAILED", src, target) + e.getMessage();
            String msgloc = lang.txt("COPY_FILE_FAILED", src, target);
            logger.error(msgeng, e, msgloc);
            throw new UpgException(msgeng);
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Create UpgLogger for a given job
     *
     * @param job job for which we are creating the logger
     * @param uc  UpgradeConfig object to get information about work directory
     * @return logger
     */
    public static UpgLogger createLogger(Job job, UpgradeConfig uc)
    {
        String logName = "autoupgrade_" + job.getLogExtension() + ".log";
        String logNameUsr = "autoupgrade_" + job.getLogExtension() + "_user.log";
        String incidentLog = "autoupgrade_err.log";

        return new UpgLoggerBuilder(uc.path(Directories.JOB_DIRECTORY.name()))
                .newAppender(logName)
                .newLocalAppender(logNameUsr)
                .newIncidentsAppender(incidentLog)
                .debug(Settings.getInstance().isDebug())
                .create();
    }


    public static void printBuildInfo(UpgLogger logger,
                                      Map<String, String> buildInfo)
    {
        StringBuilder sb = new StringBuilder(oracle.upgrade.commons.context.Constants.NEW_LINE);
        for (Map.Entry<String, String> entry : buildInfo.entrySet())
        {
            sb.append(entry.getKey()).append(":").append(entry.getValue())
                    .append(oracle.upgrade.commons.context.Constants.NEW_LINE);
        }
        logger.info(sb.toString(), sb.toString());
    }

    /**
     * Generates the Stage Summary.
     *
     * @param jobId Job Id of the job.
     * @return Generated Stage Summary.
     */
    public static String generateStageSummary(int jobId)
    {
        Job job = AutoUpgMain.jobsTable.get(jobId);
        StringBuilder summary = new StringBuilder();
        String indentation = getPaddingString(4);
        String indentation1 = getPaddingString(8);
        if (job == null)
        {
            for (Job tjob : AutoUpgMain.jobsTable.values())
            {
                String db = lang.txt("JOB_STATUS_JOB_STAGE_SUMMARY",
                        indentation,
                        tjob.getJobId(),
                        indentation,
                        tjob.getDbname());
                summary.append(db).append(System.lineSeparator());
                job = tjob;
                generateJobStageSummary(job, indentation1, summary);
            }
        }
        else
        {
            generateJobStageSummary(job, indentation, summary);
        }

        return summary.toString();
    }

    /**
     * Generates Stage Summary Data for the given job.
     *
     * @param job
     * @param indentation
     * @param summary
     */
    private static void generateJobStageSummary(Job job,
                                                String indentation,
                                                StringBuilder summary)
    {
        int count = 0;
        for (Mark mark : job.getMarks())
        {
            count++;
            Optional<LocalDateTime> startTime = mark.getStart();
            Optional<LocalDateTime> endTime = mark.getEnd();
            if (startTime.isPresent())
            {
                boolean complete = endTime.isPresent();
                long mins = ChronoUnit.MINUTES.between(startTime.get(),
                        endTime.orElse(LocalDateTime.now()));
                String minStr = Long.toString(mins);
                if (mins <= 0)
                {
                    minStr = lang.txt("JOB_STATUS_STAGE_LESS_ONE");
                }
                String stageName = mark.getStage().name().toUpperCase();
                String completeStr = "";
                if (!complete)
                {
                    completeStr = lang.txt("JOB_STATUS_STAGE_IN_PROGRESS");
                }
                String stage = lang.txt("JOB_STATUS_STAGE_SUMMARY",
                        indentation,
                        String.format("%-15s", stageName),
                        minStr,
                        completeStr);
                summary.append(stage);
                if (count != job.getMarks().size())
                {
                    summary.append(System.lineSeparator());
                }
            }
        }
    }

    /**
     * Returns padding string of given size.
     *
     * @param n Size of the padding string
     * @return padding string.
     */
    public static String getPaddingString(int n)
    {
        return String.format("%" + n + "s", "");
    }

    /**
     * Return the corresponding Job for a given UpgradeConfig, if present,
     * empty otherwise
     *
     * @param uc
     * @return
     */
    public static Optional<Job> getJobFromUpgradeConfig(UpgradeConfig uc)
    {
        return JobsReporter.getAllJobs()
                .stream()
                .filter(j -> j.getDbname().equalsIgnoreCase(uc.getSID()))
                .findFirst();
    }

    /**
     * Return the value of a given key in a given Map, if found,
     * empty otherwise
     *
     * @param map
     * @param key
     * @param <K>
     * @param <V>
     * @return
     */
    public static <K, V> Optional<V> getMapValue(
            Map<K, V> map, K key)
    {
        return Optional.ofNullable(map.get(key));
    }

    /**
     * Checks whether the prefixups can be skipped, based on when the
     * fixups last ran successfully
     *
     * @param upgcfg configuration used to read the stored job context
     * @param job    job whose context is checked and updated
     * @param logger Logger to log
     * @return boolean value, if true deploy will be bypassed
     */
    public static boolean useFastDeploy(UpgradeConfig upgcfg,
                                        Job job, UpgLogger logger)
    {
        if (!Settings.getInstance().useFastDeploy())
        {
            return false;
        }
        // First, check if we have this information on the local context
        Optional<String> fastDeploy =
                job.getJobContext(ContextValues.fast_deploy);
        if (fastDeploy.isPresent())
        {
            return fastDeploy.get().equals("YES");
        }

        // If we don't have it, we need to read the stored context
        ContextStorage contextStorage = new ContextStorage(null, upgcfg, logger);

        // If not, we need to check when we performed the
        // execution of this stage
        Optional<String> fixupsSuccess = contextStorage.getJobContext(
                ContextValues.successful_fixups);
        int maxDelayInDays = Settings
                .getInstance()
                .sysIntParam(SysParameter.SKIP_PREFIXUPS_DAY_LIMIT);

        // If there's no information about this
        // stage, we should run prefixups.
        if (!fixupsSuccess.isPresent())
        {
            logger.infoBoth("NOT_SKIPPING_PREFIXUPS",
                    job.getJobId(), maxDelayInDays);
            return false;
        }

        // We need to know when fix-ups was executed before
        // we can determine the condition
        LocalDateTime fixupDate = oracle.upgrade.commons.helpers.Utilities.parseDate(fixupsSuccess.get(),
                "yyyy-MM-dd HH:mm:ss");
        LocalDateTime skipPrefixupsDeadline = fixupDate.plusDays(maxDelayInDays);
        boolean useFastDeploy = LocalDateTime.now()
                .isBefore(skipPrefixupsDeadline);
        // Set job_context value
        job.addJobContext(ContextValues.fast_deploy, useFastDeploy ?
                "YES" : "NO");

        if (useFastDeploy)
        {
            logger.infoBoth("SKIPPING_PREFIXUPS", job.getJobId());
        }
        else
        {
            logger.infoBoth("NOT_SKIPPING_PREFIXUPS",
                    job.getJobId(), maxDelayInDays);
        }
        return useFastDeploy;
    }

    /**
     * Return the corresponding AutoUpgDefinition for a given Job, if present,
     * empty otherwise
     *
     * @param job
     * @return
     */
    public static Optional<AutoUpgDefinition> getJobDefinition(Job job)
    {
        return Optional.ofNullable(DispatcherChooser.jobDefs.get(job));
    }

    /**
     * Return the corresponding AutoUpgDefinition for a given UpgradeConfig,
     * if present, empty otherwise
     *
     * @param uc
     * @return
     */
    public static Optional<AutoUpgDefinition> getJobDefinition(UpgradeConfig uc)
    {
        Optional<Job> job = Utilities.getJobFromUpgradeConfig(uc);
        return job.isPresent() ?
                Utilities.getJobDefinition(job.get()) : Optional.empty();
    }

    /**
     * Get the stage order for a job from the job definition, passing a second
     * stage to compare with. If the job definition is not found, it considers
     * that this job is not known (not even after it started) and we assume
     * that the stage that would be passed to compare was previous to it, just
     * to be in the safe side
     *
     * @param job
     * @param otherStage
     * @return
     */
    public static StageOrder getStageOrder(Job job, Stage otherStage)
    {
        Optional<AutoUpgDefinition> def = getJobDefinition(job);
        return def.isPresent() ?
                getStageOrder(def.get(), otherStage) : StageOrder.BEFORE;
    }

    /**
     * Get the stage order for a job from the job definition, passing a second
     * stage to compare with. If the job definition is not found, it considers
     * that this job is not known (not even after it started) and we assume
     * that the stage that would be passed to compare was previous to it, just
     * to be in the safe side
     *
     * @param uc
     * @param otherStage
     * @return
     */
    public static StageOrder getStageOrder(
            UpgradeConfig uc, Stage otherStage)
    {
        Optional<AutoUpgDefinition> def = getJobDefinition(uc);
        return def.isPresent() ?
                getStageOrder(def.get(), otherStage) : StageOrder.BEFORE;
    }

    /**
     * Get the stage order from the job definition, passing a second stage to
     * compare with.
     *
     * @param def
     * @param otherStage
     * @return
     */
    public static StageOrder getStageOrder(
            AutoUpgDefinition def, Stage otherStage)
    {
        Optional<AutoUpgStage> currentStage = def.getCurrentStage();

        // If there is no current stage, we are not in the middle
        // of a stage for this job so we can think it's BEFORE
        // to take actions regarding this other stage
        if (!currentStage.isPresent())
        {
            return StageOrder.BEFORE;
        }
        // If there is a currentStage, we need to check the index
        // of the current stage and the index of this other stage
        // to determine the order
        List<AutoUpgStage> stageList = def.getOriginalStages();
        int thisStageIdx = stageList.indexOf(currentStage.get());
        int otherStageIdx = stageList
                .stream()
                .map(JobStage::getStage)
                .collect(Collectors.toList()).indexOf(otherStage);
        return calculateStageOrder(thisStageIdx, otherStageIdx);
    }

    /**
     * Get the stage order from a job definition, passing two stages
     *
     * @param def
     * @param stage1
     * @param stage2
     * @return
     */
    public static StageOrder getStageOrder(
            AutoUpgDefinition def, Stage stage1, Stage stage2)
    {

        List<Stage> stageList = def.getOriginalStages()
                .stream()
                .map(JobStage::getStage)
                .collect(Collectors.toList());
        return calculateStageOrder(stageList.indexOf(stage1),
                stageList.indexOf(stage2));
    }

    /**
     * Aux method to calculate stage order of two given indexes
     *
     * @param stage1Idx
     * @param stage2Idx
     * @return
     */
    public static StageOrder calculateStageOrder(int stage1Idx, int stage2Idx)
    {
        if (stage1Idx == -1)
        {
            throw new IllegalStateException(); // this stage does not exist
        }
        else if (stage2Idx == -1)
        {
            return StageOrder.BEFORE;
        }
        else if (stage1Idx == stage2Idx)
        {
            return StageOrder.SAME;
        }
        else if (stage1Idx < stage2Idx)
        {
            return StageOrder.BEFORE;
        }
        else
        {
            return StageOrder.AFTER;
        }
    }

}
