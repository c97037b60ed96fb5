/*
 * Runs one database upgrade job and keeps its status, logs and summary report up to date. The
 * constructor resolves every path and creates the target process runner and database handle, so
 * those fields must be set before any other method is called. upgradeStartUp registers a JVM
 * shutdown hook, checks that catctl.pm exists, then calls upgradeDriver, which opens the database
 * for upgrade if needed and hands the real work to DbUpgThreads. After that it builds the
 * cumulative catctl summary report through a generated Perl script and records success or failure.
 * abortDbUpgrade can run alongside and sets a shared flag, so failures are then recorded but not
 * rethrown.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import static oracle.upgrade.autoupgrade.utils.schema.Constants.MAX_UPG_SLEEP;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1400;
import oracle.upgrade.autoupgrade.utils.errors.UPG1401;
import oracle.upgrade.autoupgrade.utils.errors.UPG1411;
import oracle.upgrade.autoupgrade.utils.errors.UPG1415;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Main Class to execute the database upgrade.
 */
public final class DbUpgrade extends BackBone {
    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();

    private final String dbName, sid, logDir, upgradeNode;
    private String targetAdmin = "",
            sourceHome = "",
            targetHome = "",
            upgDir = "",
            jobDir = "",
            statusDir = "",
            dispUpgradeLog = "",
            dispCatctlLog = "",
            dispUserLog = "",
            catctlAbortFile = "",
            catctlSumRpt = "",
            catctlPrevSumRpt = "",
            beforeUpgradePfile = "",
            duringUpgradePfile = "",
            afterUpgradePfile = "";
    private final String STARTMSG = lang.entxt("START");
    private final String STOPMSG = lang.entxt("STOP");
    private final String BEGINMSG = lang.entxt("BEGIN");
    private final String ENDMSG = lang.entxt("END");
    private ExecuteProcess executeProcess = null;
    private Database database = null;
    /**
     * The timestamp is taken once per instance. The same yyyyMMddHHmmss string, for example
     * 20240102030405 for that instant, appears in the display log patterns, the catctl log file
     * name and the value passed to DbUpgThreads, so all of them refer to the same run.
     */
    private final Date todaysDate = new Date();
    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    private final String formattedDate = formatter.format(todaysDate);
    private String catctlpm = "";
    /**
     * Set to true only by abortDbUpgrade. When true, upgradeStartUp and upgradeDriver still log
     * and record the failure but return instead of rethrowing it, so an abort requested on purpose
     * ends the stage without an exception.
     */
    private boolean abortUpgrade = false;
    private DbUpgThreads dbUpgThreads = null;
    private final DbUpgUtils dbUpgUtils;
    private final Utilities utilities;

    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;

    /**
     * True when the job context has no dbupgrade_stage_started entry, meaning this stage is
     * starting fresh rather than resuming. It is passed on to DbUpgThreads.
     */
    private final boolean isFirstExecution;

    public DbUpgrade(final UpgradeConfig upgCfg, final UpgLogger logger, final int jobId) {
        this.setJobId(jobId);
        this.logger = logger;
        this.dbName = upgCfg.getDbName();
        this.sourceHome = upgCfg.getSourceHome();
        this.targetHome = upgCfg.getTargetHome();
        this.sid = upgCfg.getSID();
        this.logDir = upgCfg.getLogDir();
        this.upgradeNode = upgCfg.getUpgradeNode();
        this.upgCfg = upgCfg;
        // Must be read before initGlobals, because it depends only on the job context and not on
        // anything initGlobals sets up.
        this.isFirstExecution = !getJobContext(ContextValues.dbupgrade_stage_started).isPresent();

        this.dbUpgUtils = new DbUpgUtils(this.upgCfg, this.logger);
        // utilities has to exist before initGlobals runs, because initGlobals uses it to copy an
        // existing summary report to its previous-run name.
        this.utilities = new Utilities(this.logger);

        initGlobals();
    }

    /**
     * Runs as a JVM shutdown hook, for example on Ctrl-C, while upgradeStartUp is active. It
     * aborts a database that is open in upgrade mode and marks the job as failed. It takes the
     * database and log names at construction, so it must be built after initGlobals has filled
     * them in.
     */
    private final class UpgradeHook extends Thread {

        private final int jobId;
        private final String moduleName;
        /**
         * Volatile because the hook thread writes these flags while the upgrade thread reads them
         * in upgradeStartUp.
         */
        private volatile boolean isUpgradeHookRun = false;
        /**
         * Starts as true so that, when the hook never fires, the wait loop in upgradeStartUp ends
         * at once. It turns false only while run is in progress.
         */
        private volatile boolean isUpgradeHookDone = true;
        private final String msgloc, msgeng;
        private final UpgLogger logger;
        private final String dbName;
        private final Database database;
        private final String dispUserLog, dispUpgradeLog, dispCatctlLog;
        private final String sid;

        UpgradeHook(String msgloc, String msgeng, UpgLogger logger, String dbName, Database database, int jobId,
                    String moduleName, String dispUserLog,
                    String dispUpgradeLog, String dispCatctlLog, String sid) {
            this.msgloc = msgloc;
            this.msgeng = msgeng;
            this.logger = logger;
            this.dbName = dbName;
            this.database = database;
            this.jobId = jobId;
            this.moduleName = moduleName;
            this.dispUserLog = dispUserLog;
            this.dispUpgradeLog = dispUpgradeLog;
            this.dispCatctlLog = dispCatctlLog;
            this.sid = sid;
        }

        @Override
        public void run() {

            final Language lang = Language.getInstance();

            // Abort message
            logger.error(msgeng, msgloc);
            // The run flag is set before any abort work starts. A concurrent failure in
            // upgradeStartUp can then tell that the hook caused it and report UPG1415 instead of
            // the original error.
            this.isUpgradeHookRun = true;
            this.isUpgradeHookDone = false;

            int retStat = 1;

            // The abort is issued only when the database is open for upgrade. Otherwise only the
            // error status is written.
            if (this.database.isDBOpenedUpgrade(false)) {
                this.database.dbAbortUpgrade(this.jobId, this.moduleName, null, this.dbName);
                retStat = 1;
            }

            try {
                updateProgressStatusError("", lang.txt("DBUPG_REASON", lang.txt("FAILED"),
                        "[" + this.dispUserLog + "] [" + this.dispUpgradeLog + "] [" + this.dispCatctlLog + "] "), lang.txt("MANUAL"), lang.txt("RETURN_ERROR"), true, this.msgloc);
            } finally {
                // Set in a finally block so that upgradeStartUp stops waiting even if writing the
                // status throws.
                this.isUpgradeHookDone = true;
            }

        }

        boolean getIsUpgradeHookRun() {
            return this.isUpgradeHookRun;
        }

        boolean getIsUpgradeHookDone() {
            return this.isUpgradeHookDone;
        }

    } // end of class UpgradeHook

    /**
     * Requests an orderly stop of a running upgrade. It creates the catctl_abort.txt file, asks
     * the database to abort the upgrade, then polls in steps of MAX_UPG_SLEEP until the file no
     * longer exists or 90000 ms have passed. It returns the status from dbAbortUpgrade, not the
     * result of the wait.
     */
    int abortDbUpgrade() {

        int retstat = 0;
        long timeout = 90000;
        File file = null;
        long currentWait = 0L;

        this.logger.info(this.STARTMSG);
        try {
            // The flag is raised before anything else, so a failure that upgradeDriver or
            // upgradeStartUp reports while the abort is in progress is not rethrown.
            this.abortUpgrade = true;
            // Create the catctl_abort file
            file = new File(this.catctlAbortFile);
            // An existing file is left as it is. A failure to create it is only logged, and the
            // database abort still goes ahead.
            if (file != null && !file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e1) {
            this.logger.info(this.lang.entxt("CREATE_FILE_FAILED", this.catctlAbortFile, e1.getMessage()), this.lang.txt("CREATE_FILE_FAILED", this.catctlAbortFile, e1.getMessage()));
        }
        retstat = this.database.dbAbortUpgrade(getJob().getJobId(), getJob().getStageName(), null, this.dbName);

        try {
            if (file != null) {
                // The wait ends as soon as the file disappears, so the method can return well
                // before the timeout. An interrupt also ends the wait early, without an error.
                while (file.exists() && currentWait < timeout) {
                    Thread.sleep(MAX_UPG_SLEEP);
                    currentWait += MAX_UPG_SLEEP;
                }
            } else {
                Thread.sleep(timeout);
            }
        } catch (InterruptedException ignored) {
        }

        this.logger.info(this.STOPMSG);
        return retstat;
    }

    /**
     * Main method for performing and monitoring the upgrade
     * @return Integer value
     * @throws AutoUpgException auto upg exception
     */
    int upgradeStartUp() throws AutoUpgException {

        // retStat stays 0 only if catctl.pm exists and upgradeDriver returns 0. Any
        // AutoUpgException sets it to 1, and that value decides which status the finally block
        // writes.
        int retStat = 0;
        boolean executionError = false;
        final String noneMsg = lang.txt("NONE");
        String errorMessage = noneMsg;
        String action, infoloc, infoeng, reason, msgeng, msgloc;
        action = infoloc = infoeng = reason = msgeng = msgloc = "";

        long startTime = System.currentTimeMillis();
        this.logger.info(this.STARTMSG);
        updateDetails(this.lang.txt("START_JOB", this.lang.txt("UPGRADE_OPERATION", this.dbName)));

        // Setup CTRL-C hook
        final UpgradeHook upgradeHook = new UpgradeHook(lang.txt("UPGRADE_CTRL_C", this.dbName),
                lang.entxt("UPGRADE_CTRL_C", this.dbName), this.logger, this.dbName, this.database, getJob().getJobId(),
                getJob().getStageName(),
                this.dispUserLog, this.dispUpgradeLog, this.dispCatctlLog, this.sid);

        // The hook is registered before any upgrade work, so an interrupt during the catctl check
        // or the driver is still handled. It is removed again in the finally block.
        Runtime.getRuntime().addShutdownHook(upgradeHook);

        try {
            // Make sure catctl.pm is present
            retStat = checkCatctlVersion(true);
            // checkCatctlVersion(true) throws UPG1411 instead of returning 1 when the file is
            // missing, so in practice the driver runs only when the file is present.
            if (retStat == 0) {
                // Upgrade Start
                retStat = upgradeDriver();
            }

        } catch (AutoUpgException e) {
            // Catch automatic upgrade exceptions and re-throw
            retStat = 1;
            msgeng = lang.entxt("UPGRADE_EXCEPTION", this.dbName);
            msgloc = lang.txt("UPGRADE_EXCEPTION", this.dbName);
            logger.error(msgeng, e, msgloc);
            updateDetails(msgloc);
            executionError = true;

            // If the shutdown hook has already run, the original exception is replaced with
            // UPG1415. errorMessage joins that error code and the Ctrl-C text with a '#'
            // separator.
            if (upgradeHook.getIsUpgradeHookRun()) {
                errorMessage = new UPG1415("").getError() + "#" + lang.txt("UPGRADE_CTRL_C", this.dbName);
                // After an abort was requested, the exception is swallowed and the method returns
                // 1 through the finally block.
                if (!abortUpgrade) {
                    throw new UPG1415(lang.txt("UPGRADE_CTRL_C", this.dbName));
                }
            } else {
                errorMessage = e.getMessage();
                if (!abortUpgrade) {
                    throw e;
                }
            }
        } finally {
            // dbUpgThreads is set only after the database has been opened for upgrade. The summary
            // report is therefore produced whenever the threaded upgrade was at least started,
            // whether it succeeded or not.
            if (this.dbUpgThreads != null) {
                finishCatctlWork(startTime);
            }

            // Wait for the hook to finish.
            while (!upgradeHook.getIsUpgradeHookDone()) {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
            // remove the shutdown hook of this thread
            try {
                // removeShutdownHook throws IllegalStateException once the JVM is already shutting
                // down. In that case the hook has to stay registered and the exception is ignored.
                Runtime.getRuntime().removeShutdownHook(upgradeHook);
            } catch (IllegalStateException ignored) {
                // Shutdown already in progress
            }

            // The final status is written here even when an exception is being rethrown, so a
            // failure is always recorded before it reaches the caller.
            if (retStat == 0) {
                // STAGE = DBUPGRADE, SUCCEEDED,
                reason = lang.txt("DBUPG_REASON", lang.txt("SUCCEEDED"), "[" + this.dispUserLog + "] [" + this.dispUpgradeLog + "] [" + this.dispCatctlLog + "]");
                action = noneMsg;
                infoloc = lang.txt("RETURN_SUCCESS");
                infoeng = lang.entxt("RETURN_SUCCESS");
                updateProgressStatusSuccess();
            } else {
                reason = lang.txt("DBUPG_REASON", lang.txt("FAILED"), "[" + this.dispUserLog + "] [" + this.dispUpgradeLog + "] [" + this.dispCatctlLog + "]");
                action = lang.txt("MANUAL");
                infoloc = lang.txt("RETURN_ERROR");
                infoeng = lang.entxt("RETURN_ERROR");
                updateProgressStatusError("", reason, action, infoloc, executionError, errorMessage);
            }

            updateDetails(this.dbName + "-" + infoloc);
            this.logger.info(this.STOPMSG);
        }

        return retStat;
    }


    /**
     * Checks that catctl.pm exists in the target admin directory.
     *
     * @param isLogged logger
     * @return an integer value
     * @throws AutoUpgException auto upgrade exception
     */
    private int checkCatctlVersion(final boolean isLogged) throws AutoUpgException {
        int retStat = 0;
        File file = null;
        String msgeng = "", msgloc = "", msgdis = "";

        // The path is targetAdmin/catctl.pm as set in initGlobals. Only its existence is checked,
        // not its content.
        file = new File(this.catctlpm);
        if (!file.exists()) {
            if (isLogged) {
                msgeng = this.lang.entxt("INVALID_CATCTL", this.targetAdmin + Constants.FILE_SEP);
                msgloc = this.lang.txt("INVALID_CATCTL", this.targetAdmin + Constants.FILE_SEP);
                this.logger.error(msgeng, msgloc);
                throw new UPG1411(msgloc);
            }
            retStat = 1;
        }

        return retStat;
    }


    /**
     * Builds the cumulative upgrade summary. It adds this run's elapsed time to the total stored
     * in the job context, writes a Perl script that calls catctlInsertSummaryRpt, merges the
     * previous run's report into the current one, and then runs the script with the target home's
     * perl. Failures along the way are logged as warnings and do not stop the later steps.
     */
    private void finishCatctlWork(long startTime) {

        long endTime = System.currentTimeMillis();
        // Integer division truncates to whole seconds. For example, 125999 ms gives 125.
        long durationInSec = ((endTime - startTime) / 1000);
        String msgeng = "";
        String callIt = "";
        String conName = this.upgCfg.isCdb() ? "CDB$ROOT" : null;
        // For a CDB the log name is taken for CDB$ROOT. Otherwise a null container name is passed.
        String catctlLogFile = this.dbUpgUtils.getCatctlLogFile(conName, this.dbName.toLowerCase(), false, this.formattedDate);
        String baseName = this.upgDir + Constants.FILE_SEP + "upg_summary";
        String upgSumLog = baseName + "_report.log";
        String upgSumPerl = baseName + "_report.pl";
        String oracleperl = this.targetHome + Constants.FILE_SEP + "perl" + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "perl";
        final String ROUTINE = "catctlInsertSummaryRpt";
        final String LINETAG = "------------------------------------------------------";
        final String DECENDINGORDER = "Upgrade Times Sorted In Descending Order";
        final String TOTALUPGTIME = "Total Upgrade Time: ";
        final String DISPLAYTAG = "Grand Total Upgrade Time:    [";
        final String COMMA = ",";
        final String SPACES4 = "    ";
        long cdbValue = this.upgCfg.isCdb() ? 1 : 0;

        this.logger.info(this.STARTMSG);

        String logFile;
        String reportName;
        // The log and report paths are embedded in double-quoted Perl strings, where a backslash
        // acts as an escape. replaceAll also treats backslashes as escapes in both the pattern and
        // the replacement. So if FILE_SEP is a backslash, the doubled form matches one separator
        // and the quadrupled form writes two.
        if (Constants.IS_WINDOWS) {
            final String SINGLE_FILE_SEP = Constants.FILE_SEP + Constants.FILE_SEP;
            final String DOUBLE_FILE_SEP = SINGLE_FILE_SEP + SINGLE_FILE_SEP;

            // Need to double the file separators for perl
            String tmplogFile = this.upgDir + Constants.FILE_SEP + "catupgrd" + catctlLogFile + "0.log";
            logFile = tmplogFile.replaceAll(SINGLE_FILE_SEP, DOUBLE_FILE_SEP);
            reportName = this.catctlSumRpt.replaceAll(SINGLE_FILE_SEP, DOUBLE_FILE_SEP);
        } else {
            logFile = this.upgDir + Constants.FILE_SEP + "catupgrd" + catctlLogFile + "0.log";
            reportName = this.catctlSumRpt;
        }

        // If catctl.pm is missing, no report can be produced, so the method returns before
        // touching the context or any files. With isLogged set to false, this check returns 1
        // rather than throwing.
        try {
            // Make sure catctl.pm is present
            int retStat = checkCatctlVersion(false);
            if (retStat == 1) {
                return;
            }
        } catch (AutoUpgException e) {
            msgeng = this.lang.entxt("APPEND_SUMMARY_REPORT_FAILED", e.getMessage());
            this.logger.info(msgeng);
        }

        // Get old Total from CONTEXT and add it to new Total
        ContextValues upgSumData = ContextValues.dbupgrade_summary_data;
        // The stored total grows across reruns of the stage. For example, a stored 1200 plus 300
        // seconds from this run stores and reports 1500. A non-numeric stored value would make
        // parseLong throw.
        Optional<String> key = getJobContext(upgSumData);
        if (key.isPresent()) {
            durationInSec += Long.parseLong(key.get());
        }
        addJobContext(upgSumData, Long.toString(durationInSec));

        // Now create a perl file to run catctl summary report.
        try (
                final FileWriter fw = new FileWriter(upgSumPerl);
                final BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write("use strict;" + Constants.NEW_LINE);
            bw.write("use warnings;" + Constants.NEW_LINE);
            bw.write("use English;" + Constants.NEW_LINE);
            bw.write("use catctl qw(catctlInsertSummaryRpt);" + Constants.NEW_LINE);
            bw.write(Constants.NEW_LINE);

            // The arguments are, in order: the catctl log, the report file, the separator line,
            // the CDB flag (1 or 0), the total-time label, the total seconds and the display
            // label. The script loads catctl from the -I path added when it runs.
            callIt = ROUTINE + "(" + Constants.NEW_LINE + SPACES4 + "\"" + logFile + "\"" + COMMA + Constants.NEW_LINE
                    + SPACES4 + "\"" + reportName + "\"" + COMMA + Constants.NEW_LINE
                    + SPACES4 + "\"" + LINETAG + "\"" + COMMA + Constants.NEW_LINE
                    + SPACES4 + cdbValue + COMMA + Constants.NEW_LINE
                    + SPACES4 + "\"" + TOTALUPGTIME + "\"" + COMMA + Constants.NEW_LINE
                    + SPACES4 + durationInSec + COMMA + Constants.NEW_LINE
                    +  SPACES4 + "\"" + DISPLAYTAG + "\"" + Constants.NEW_LINE
                    + SPACES4 + ");" + Constants.NEW_LINE;

            bw.write(callIt);

        } catch (IOException e) {
            msgeng = this.lang.entxt("APPEND_SUMMARY_REPORT_FAILED", e.getMessage());
            this.logger.warn(msgeng);
        }

        // Now we have the current catctl Summary report
        final File file = new File(this.catctlPrevSumRpt);
        if (file.exists()) {
            // Let's combined these 2 files together. Remove old totals
            final File catctlSumRpt = new File(this.catctlSumRpt);
            if (catctlSumRpt.exists()) {

                try {

                    final List<String> catctlSumRptAry = this.utilities.autoReadFileToAry(this.catctlSumRpt);
                    final List<String> catctlPrevSumRptAry = this.utilities.autoReadFileToAry(this.catctlPrevSumRpt);

                    // Remove "Total Upgrade Time:", "Grand Total Upgrade Time:", and "Upgrade Times Sorted In
                    // Descending Order" from the end of file
                    ListIterator<String> li = catctlPrevSumRptAry.listIterator(catctlPrevSumRptAry.size());
                    while (li.hasPrevious()) {
                        final String line = li.previous();
                        if (line.contains(DISPLAYTAG)) {
                            li.remove();
                        } else if (line.contains(TOTALUPGTIME)) {
                            li.remove();
                        } else {
                            break;
                        }
                    }

                    // It then keeps walking back and removes only the nearest line with the
                    // descending-order heading. The lines between that heading and the removed
                    // totals are kept.
                    while (li.hasPrevious()) {
                        final String line = li.previous();
                        if (line.contains(DECENDINGORDER)) {
                            li.remove();
                            break;
                        }
                    }

                    // Merge all lines from old to new
                    catctlPrevSumRptAry.addAll(catctlSumRptAry);

                    // Now remove the old file and write the content to the file.
                    catctlSumRpt.delete();
                    // The current report is deleted and rewritten as the old lines followed by the
                    // new ones, under the current report's name. The Perl step below then works on
                    // this combined file.
                    this.utilities.autoWriteAryToFile(catctlPrevSumRptAry, this.catctlSumRpt);

                } catch (UpgException e) {
                    msgeng = this.lang.entxt("APPEND_SUMMARY_REPORT_FAILED", e.getMessage());
                    this.logger.warn(msgeng);
                }
            }
        }

        // The -I option points at targetAdmin, so the generated script's use catctl loads the
        // catctl.pm that was checked above. Output goes to upg_summary_report.log.
        final List<String> runCommand = new ArrayList<>();
        runCommand.add(oracleperl);
        runCommand.add("-I");
        runCommand.add(this.targetAdmin);
        runCommand.add(upgSumPerl);

        // Execute the perl script
        this.executeProcess.doCmds(runCommand, null, upgSumLog);

        this.logger.info(this.STOPMSG);
    }

    /**
     * Opens the database for upgrade when needed, then runs the threaded upgrade. A non-zero
     * status or an exception from DbUpgThreads is turned into UPG1400, which is rethrown unless an
     * abort was requested, in which case the status is returned.
     */
    private int upgradeDriver() throws AutoUpgException {
        int retStat;
        String msgloc, msgeng, msgdis;
        msgloc = msgeng = msgdis = "";

        this.logger.info(this.STARTMSG);
        updateDetails(this.lang.txt("DBOPEN_UPGRADE", this.dbName));

        // The database is opened here, root only, with the during-upgrade pfile, only if the work
        // option is not unplugRelocate, does not plug in before upgrade, and the database is not
        // already open. In every other case the existing state is accepted as it is.
        if (upgCfg.getWorkOption() != WorkOption.unplugRelocate && !upgCfg.getWorkOption().pluginBeforeUpgrade()
                && !this.database.isDBOpened(false)) {
            //DB Should be open during the upgrade
            retStat = this.database.dbOpenForUpgradeRootOnly(this.duringUpgradePfile);

            // Check to make sure the database did open for upgrade
            if (retStat != 0) {
                msgeng = this.lang.entxt("DBOPEN_UPGRADE_MODE_FAILED", this.dbName);
                msgloc = this.lang.txt("DBOPEN_UPGRADE_MODE_FAILED", this.dbName);
                this.logger.error(msgeng, msgloc);
                throw new UPG1401(msgloc);
            }
        } else {
            this.logger.info(this.lang.entxt("DBOPEN_UPGRADE_OKAY", this.dbName));
        }

        // Spawn threads and perform the upgrade
        this.dbUpgThreads = new DbUpgThreads(this.upgCfg, logger, getJob().getJobId(),
                this.executeProcess, this.formattedDate, this.todaysDate, this.isFirstExecution);
        // auExc stays null only when retStat is 0. Every path that leaves retStat non-zero assigns
        // it first, so the throw below never throws null.
        AutoUpgException auExc = null;
        try {
            // A non-zero status and a thrown exception both produce UPG1400. In the exception case
            // the cause is kept.
            retStat = this.dbUpgThreads.upgradeDriver();

            if (retStat != 0) {
                // The upgrade failed
                msgloc = this.lang.txt("UPGRADE_FAILED", this.dbName);
                auExc = new UPG1400(msgloc);
            }
        } catch (AutoUpgException e) {
            retStat = 1;
            msgloc = this.lang.txt("UPGRADE_FAILED", this.dbName);
            auExc = new UPG1400(e, msgloc);
        }

        if (retStat != 0) {
            // The upgrade failed
            msgeng = this.lang.entxt("UPGRADE_FAILED", this.dbName);
            // log the error and throw it again
            this.logger.error(msgeng, msgloc);

            if (!abortUpgrade) {
                throw auExc;
            }
        } else {
            // The upgrade succeeded
            msgeng = this.lang.entxt("UPGRADE_SUCCESS", this.dbName);
            msgloc = this.lang.txt("UPGRADE_SUCCESS", this.dbName);
            this.logger.info(msgeng, msgloc);
        }
        this.logger.info(this.STOPMSG);
        return retStat;
    }

    /**
     * Fills in every path-valued field from the configuration and the timestamp. It prepares the
     * files the later steps depend on, creates the target ExecuteProcess and Database, and logs a
     * block describing the job. It has to complete before upgradeStartUp, because the shutdown
     * hook and upgradeDriver use the database and paths it sets.
     */
    private void initGlobals() {
        String msg = "";
        String pdbs = "";
        File file = null;

        this.logger.info(this.STARTMSG);
        this.logger.info(BEGINMSG +
                lang.entxt("CONFIG"));

        this.upgDir = this.upgCfg.path(Directories.DBUPGRADE_DIR.name());
        this.statusDir = this.upgCfg.path(Directories.STATUS_DIR.name());
        this.jobDir = this.upgCfg.path(Directories.JOB_DIRECTORY.name());
        // The display log names end in '*' so they match every log file that starts with this
        // run's timestamp. They are only shown in messages and status text, never opened.
        this.dispUpgradeLog = this.upgDir + Constants.FILE_SEP + "autoupgrade" +
                this.formattedDate + "*.log";
        this.dispCatctlLog = this.upgDir + Constants.FILE_SEP + "catupgrd" +
                this.formattedDate + "*.log";
        this.dispUserLog = this.jobDir + Constants.FILE_SEP + "autoupgrade_" + getJob().getLogExtension() + "_user.log";
        this.catctlAbortFile = this.upgDir + Constants.FILE_SEP + "catctl_abort.txt";
        this.targetAdmin = this.targetHome + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";
        this.beforeUpgradePfile = PFileLocation.getBeforePFileLocation(this.upgCfg);
        this.duringUpgradePfile = PFileLocation.getDuringPFileLocation(this.upgCfg);
        this.afterUpgradePfile = PFileLocation.getAfterPFileLocation(this.upgCfg);
        this.catctlpm = this.targetAdmin + Constants.FILE_SEP + "catctl.pm";

        //In case of UPGRADE mode, the pfiles are placed in the dbupgrade directory
        if (this.settings.getDepMode().equals(DeployMode.UPGRADE)) {
            // In UPGRADE deploy mode, the pfile used to open the database in upgradeDriver is
            // taken from the dbupgrade directory instead of PFileLocation.
            duringUpgradePfile = this.upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
            afterUpgradePfile = this.upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        }

        // Make sure abort file doesn't exists
        file = new File(catctlAbortFile);
        // A leftover catctl_abort.txt is removed at construction, so an abort marker from an
        // earlier abortDbUpgrade is gone before this run starts.
        if (file.exists()) {
            file.delete();
        }

        // Catctl summary report
        this.catctlSumRpt = this.upgDir + Constants.FILE_SEP + "upg_summary.log";

        // Keep the old catctl summary report
        this.catctlPrevSumRpt = this.upgDir + Constants.FILE_SEP + "upg_summary_prev.log";
        // The existing summary report is copied to upg_summary_prev.log so that finishCatctlWork
        // can prepend it to this run's report. A failed copy is only logged, and the merge is then
        // skipped if the previous file does not exist.
        file = new File(this.catctlSumRpt);
        if (file.exists()) {
            // Copy to old file name to later we can combined
            try {
                this.utilities.autoCopyFile(this.catctlSumRpt, this.catctlPrevSumRpt);
            } catch (UpgException e) {
                this.logger.info(lang.entxt("COPY_FILE_FAILED_M1", this.catctlSumRpt, this.catctlPrevSumRpt, e.getMessage()));
            }
        }

        // Set up target execute process
        this.executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(this.upgCfg), this.logger);

        // Set up the db connection.
        this.database = Database.useTarget(this.logger, this.upgCfg, getJob().getStageName());

        // construct pdb names for output
        if (this.upgCfg.isCdb()) {
            // For a CDB, the PDB names for the DBUPGRADE stage are listed after the PDBS label,
            // separated by commas and ending with a newline. For example, PDB1 and PDB2 give the
            // label followed by "PDB1,PDB2". For a non-CDB, pdbs stays empty and the line is left
            // out.
            pdbs = this.lang.entxt("PDBS");
            int i = 0;
            for (String pdb : this.upgCfg.getPdbNamesList(Stage.DBUPGRADE)) {
                if (i++ > 0) {
                    pdbs += ",";
                }
                pdbs += pdb;
            }
            pdbs += Constants.NEW_LINE;
        }

        // This block gets displayed when the automatic upgrade is executing
        // Display stats of upgrade job
        msg = Constants.NEW_LINE + this.lang.entxt("DBNAME") + this.dbName + Constants.NEW_LINE +
                this.lang.entxt("SID") + this.sid + Constants.NEW_LINE +
                pdbs +
                this.lang.entxt("SRCHOME") + this.sourceHome + Constants.NEW_LINE +
                this.lang.entxt("TGTHOME") + this.targetHome + Constants.NEW_LINE +
                this.lang.entxt("LOGDIR") + this.logDir + Constants.NEW_LINE +
                this.lang.entxt("NODE") + this.upgradeNode + Constants.NEW_LINE +
                this.lang.entxt("LOGFILE") + this.dispUpgradeLog + Constants.NEW_LINE;
        // This block of database, homes, node and log pattern is logged once, at construction.
        this.logger.info(msg);

        this.logger.info(ENDMSG +
                lang.entxt("CONFIG"));
        this.logger.info(this.STOPMSG);
    }

}
