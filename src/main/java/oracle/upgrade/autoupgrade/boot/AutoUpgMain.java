/*
 * Builds one run of the tool from command-line arguments and turns it into an exit code. The
 * constructor empties the static containers and resets shared state and language resources. It
 * then gives the arguments and jobsTable to Bootstrap, which yields the file lock and lock-file
 * path, and only after that reads the Settings singleton and its logger. start delegates to
 * autoUpgrade, which prints the banner and summary, runs Core, releases the lock and maps the
 * outcome to an ExitCode. The containers are static, so every new instance wipes whatever an
 * earlier instance in the same JVM left in them.
 */
package oracle.upgrade.autoupgrade.boot;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.config.Bootstrap;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.console.Core;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.pojos.ExitCode;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;

public final class AutoUpgMain {

    // Containers (static)
    public static final BlockingQueue<String> cmdQueue  = new ArrayBlockingQueue<>(1024);
    /**
     * A ConcurrentHashMap, unlike the two plain HashMaps below, so it tolerates access from
     * several threads; callers read it after start returns to find the job ids created for the
     * run.
     */
    public static final Map<Integer, Job> jobsTable = new ConcurrentHashMap<>();
    public static final Map<Integer, TaskState> restoreQueue = new HashMap<>();
    public static final Map<Integer, TaskState> abortQueue = new HashMap<>();
    // Instance objects
    private final Settings settings;
    private final UpgLogger logger;
    private final Language lang;
    /**
     * Obtained during bootstrap and released in autoUpgrade, where lockFile is also marked for
     * deletion at JVM exit.
     */
    private final FileLock fileLock;
    private final String lockFile;

    /**
     * Private constructor
     *
     * @param args for cmd line parameters (commands)
     */
    private AutoUpgMain(String[] args) {
        // Clearing before anything else makes each instance start empty even when one JVM creates
        // several instances one after another.
        cmdQueue.clear();
        jobsTable.clear();
        restoreQueue.clear();
        abortQueue.clear();
        StateKeeper.reset();
        Language.reset();
        // All three resource paths are registered before populate is called, and the lang.txt and
        // lang.entxt lookups used below rely on that populated instance.
        lang = Language.getInstance()
                .addResource("/resources/common/lang/text")
                .addResource("/resources/autoupgrade/lang/text")
                .addResource("/resources/common/error_mgtm/errors")
                .populate();
        // Bootstrap receives the shared jobsTable, and Settings and its logger are fetched only
        // after processCLIParams has returned.
        Bootstrap processor = new Bootstrap(args, jobsTable);
        SettingsGear settingsGear = processor.processCLIParams();
        this.fileLock = settingsGear.getFileLock();
        this.lockFile = settingsGear.getLockFile();
        this.settings = Settings.getInstance();
        this.logger = settings.getLogger();
        //Start the job monitor in order to print status of the job on console.
        JobsMonitor.getInstance();
    }

    /**
     * Other objects can create a new instance when needed
     *
     * @param args cmd line parameters
     * @return a new instance
     */
    public static AutoUpgMain newInstance(String[] args) {
        return new AutoUpgMain(args);
    }

    /**
     * Start the process
     *
     * @return the exit code
     */
    public int start() {
        return autoUpgrade();  // we have a CLI managed execution
    }

    /**
     * A resumed run prints the banner and goes on. A first run with zero config entries prints an
     * error and ends with ALL_IS_FINE without starting Core. Otherwise a summary with the entry
     * count is printed, worded for ANALYZE mode or for processing.
     */
    private int autoUpgrade() {
        try {
            if (!settings.isFirstExecution()){
                StdUtil.println(lang.txt("JM_INITIAL_BANNER"));
                logger.info(lang.entxt("JM_RESUMING_PREV_JOBS"));;
            }else {
                if (settings.getUpgradeConfigEntries().size() == 0){
                    StdUtil.errPrintln(lang.entxt("JS_NO_DATABASES_AVAILABLE"));
                    // Returning here still passes through the outer finally, so the lock is
                    // released and the logger stopped.
                    return ExitCode.ALL_IS_FINE.getVal(); //end the program now.
                }
                StdUtil.println(lang.txt("JM_INITIAL_BANNER"));
                logger.info(lang.entxt("JM_STARTING_JOBS"));
                if (settings.getDepMode().equals(DeployMode.ANALYZE)){
                    StdUtil.println(lang.txt("JM_SUMM_ANALYZED", settings.getUpgradeConfigEntries().size()));
                } else {
                    StdUtil.println(lang.txt("JM_SUMM_PROC", settings.getUpgradeConfigEntries().size()));
                }
            }

            logger.info(lang.entxt("C_CUR_SET", settings.toString()), lang.txt("C_CUR_SET", settings.toString()));

            // Only IllegalStateException and IllegalArgumentException from Core are handled here;
            // other exceptions reach the outer catch, and both paths yield
            // FINISHED_WITH_EXCEPTIONS.
            try {
                Core core = new Core(settings, logger);
                core.start();
            } catch (IllegalStateException | IllegalArgumentException e) {
                StdUtil.errPrintln(lang.txt("UNEXPECTED_ERR") + " " +  e.getMessage());
                logger.error(lang.entxt("UNEXPECTED_ERR"), e, lang.txt("UNEXPECTED_ERR"));
                return ExitCode.FINISHED_WITH_EXCEPTIONS.getVal();
            } finally {
                // The lock is released as soon as Core ends, before job results are checked; an
                // IOException from release falls to the outer catch.
                fileLock.release(); //most important - release the lock
                new File(lockFile).deleteOnExit();
            }

            // Core returning normally is not enough: any aborted or failed job reported by
            // JobsReporter turns the result into FINISHED_WITH_EXCEPTIONS.
            if (JobsReporter.getAbortedJobs().size() != 0 || JobsReporter.getFailedJobs().size() != 0) {
                return ExitCode.FINISHED_WITH_EXCEPTIONS.getVal();
            }
        } catch (Exception e) {
            logger.error(lang.entxt("UNEXPECTED_ERR"), e, lang.txt("UNEXPECTED_ERR"));
            return ExitCode.FINISHED_WITH_EXCEPTIONS.getVal();
        } finally {
            try {
                // The inner finally may already have released the lock, so isValid keeps it from
                // being released twice, and a failure here is swallowed so the logger still stops.
                if (fileLock.isValid()) {
                    fileLock.release();
                }
            } catch (IOException ignored) {
                // lock could not be released
            }
            new File(lockFile).deleteOnExit();
            // Stopped last, after every error above has been logged.
            logger.stopLogger();
        }

        // Reached only when no earlier branch returned.
        return ExitCode.ALL_IS_FINE.getVal();
    }
}
