/*
 * Builds and runs the catctl.pl command line that upgrades one database, or one container in it,
 * with the target home's Perl, and returns 0 for success or 1 for failure. doUpgrade reads the
 * upgrade config and the user's catctl options to pick flags: thread counts, -t, -T, -z and
 * restart -R. It then hands the command to a CatctlThread on a single-thread executor and blocks
 * on the result. Exceptions from that task abort the upgrade in the database record. A finally
 * block always logs the outcome and updates the job's progress details.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import static oracle.upgrade.autoupgrade.utils.schema.Constants.DEFAULT_PDB_THREADS;
import static oracle.upgrade.autoupgrade.utils.schema.Constants.DEFAULT_ROOT_THREADS;
import static oracle.upgrade.autoupgrade.utils.schema.Constants.MAX_UPGRADE_THREADS;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.errors.UPG1400;
import oracle.upgrade.autoupgrade.utils.errors.UPG1404;
import oracle.upgrade.autoupgrade.utils.errors.UPG1405;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class CallUpgrade extends BackBone {
    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();

    private static final String AUTOUPGRADETESTDAT = "autoupgrade_test.dat";
    private static final String AUTOCATCTLTESTDAT = "autoupgrade_catctl.dat";

    /**
     * Both marker files are relative paths, so they resolve against the process working directory;
     * when autoupgrade_test.dat exists, doUpgrade switches to the test hooks below.
     */
    private final File testCatctlFile = new File(AUTOCATCTLTESTDAT);
    private final File testFile = new File(AUTOUPGRADETESTDAT);

    private final String containerName;
    private final Database database;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final CheckForErrors checkForErrors;
    /**
     * On a first execution in UPGRADE deploy mode, the presence of this file alone adds -R to the
     * command.
     */
    private final File resumeFile;
    private final String formattedDate;
    private final DbUpgUtils dbUpgUtils;
    /**
     * When false, -R is always added, so catctl restarts rather than starting over.
     */
    private final boolean isFirstExecution;
    private final int jobId;

    public CallUpgrade(final String containerName,
                       final Database database,
                       final UpgradeConfig upgCfg,
                       final UpgLogger logger,
                       final CheckForErrors checkForErrors,
                       final File resumeFile,
                       final String formattedDate,
                       final DbUpgUtils dbUpgUtils,
                       final boolean isFirstExecution,
                       final int jobId) {
        // The id goes to the BackBone base as well as to the jobId field, which dbAbortUpgrade
        // receives on failure.
        setJobId(jobId);
        this.containerName = containerName;
        this.database = database;
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.checkForErrors = checkForErrors;
        this.resumeFile = resumeFile;
        this.formattedDate = formattedDate;
        this.dbUpgUtils = dbUpgUtils;
        this.isFirstExecution = isFirstExecution;
        this.jobId = jobId;
    }

    /**
     * Returns 0 only when the CatctlThread task finishes with 0; a failed task, an
     * ExecutionException or an InterruptedException all give 1. A non-numeric -n or -N value makes
     * Integer.parseInt throw before anything runs, and that exception leaves this method uncaught.
     */
    public int doUpgrade() {
        String msgeng = "";
        String msgloc = "";
        List<String> runCommand = new ArrayList<>();
        int retStat = 0;
        String logFileName = "catupgrd";
        String upgradeSql = "catupgrd.sql";
        upgCfg.getSID();
        final String dbName = upgCfg.getDbName();
        final String targetHome = upgCfg.getTargetHome();
        String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";
        // Display name used in every message, e.g. dbName ORCL and container PDB1 give
        // "ORCL-PDB1"; without a container it is just ORCL.
        final String dbNamDsp = (containerName != null ? (dbName + "-" + containerName) : dbName);
        final String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
        final String oracleperl = targetHome + Constants.FILE_SEP + "perl" + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "perl";
        final String catctlPL = targetAdmin + Constants.FILE_SEP + "catctl.pl";
        boolean isException = false;
        final String catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
        //For Container databases or PDB
        final boolean isReplayUpg = (containerName != null && !upgCfg.isContainerRoot(containerName) &&
                (Utilities.cmpVersions(upgCfg.getTargetVersion(), Version.V21, 0) >= 0));
        final boolean isClassicUpg = upgCfg.isContainerRoot(containerName);
        final boolean isRegularUpg = (Utilities.cmpVersions(upgCfg.getTargetVersion(), Version.V21, 0) < 0);
        // isClassicUpg true already forces isReplayUpg false, so -t is needed for a root container
        // with a target version of V21 or later, or whenever the user passed the t option.
        final boolean isFlagNeeded = ((!isReplayUpg && !isRegularUpg && isClassicUpg)) || upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.t);
        String msgerr = lang.txt("NONE");
        String errorMessage = "";
        final boolean isOptn = upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.n);
        final boolean isOptN = upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.N);
        // The opt*Val variables keep the user's raw number for logging, while optnRootVal and
        // optNPdbVal hold the clamped value that actually goes on the command line.
        int optNVal = DEFAULT_PDB_THREADS;
        int optNPdbVal = DEFAULT_PDB_THREADS;
        int optnVal = DEFAULT_ROOT_THREADS;
        int optnRootVal = DEFAULT_ROOT_THREADS;

        msgeng = lang.entxt("UPGRADE_OPERATION", dbNamDsp);
        msgloc = lang.txt("UPGRADE_OPERATION", dbNamDsp);

        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("BEGIN") + msgeng, lang.txt("BEGIN") + msgloc);
        msgeng = lang.entxt("CONTAINER_NAME") + " " + containerName + lang.entxt("TARGET_VERSION") + upgCfg.getTargetVersion() + " " + lang.entxt("FLAGS") + " " + isReplayUpg + " " + isClassicUpg + " " + isRegularUpg + " " + isFlagNeeded;
        logger.info(msgeng);
        updateDetails(msgloc);

        // In case user has specified -n option
        if (isOptn) {
            String optionnVal = upgCfg.catctlOptionsMap().get(CatctlValidArgs.n);
            optnVal = Integer.parseInt(optionnVal);
            optnRootVal = optnVal;
            // Values above MAX_UPGRADE_THREADS are capped to it, and values below 1 become 2, e.g.
            // -n 0 or -n -3 yields 2 threads.
            if (optnVal > MAX_UPGRADE_THREADS) {
                optnRootVal = MAX_UPGRADE_THREADS;
            }
            if (optnVal < 1) {
                optnRootVal = 2;
            }
        }

        // In case user has specified -N option
        if (isOptN) {
            String optionNVal = upgCfg.catctlOptionsMap().get(CatctlValidArgs.N);
            optNVal = Integer.parseInt(optionNVal);
            optNPdbVal = optNVal;
            // Same clamping as for -n, applied to the PDB thread count.
            if (optNVal > MAX_UPGRADE_THREADS) {
                optNPdbVal = MAX_UPGRADE_THREADS;
            }
            if (optNVal < 1) {
                optNPdbVal = 2;
            }
        }

        // Arguments are added in order, with each flag followed directly by its value: perl,
        // catctl.pl, -A, -l upgDir, -i log name, then -d admin directory.
        runCommand.add(oracleperl);
        runCommand.add(catctlPL);
        runCommand.add("-A");
        runCommand.add("-l");
        runCommand.add(upgDir);
        runCommand.add("-i");

        // The true argument is passed here, while CatctlThread calls the same helper with false to
        // build the names of the log files it scans.
        runCommand.add(dbUpgUtils.getCatctlLogFile(containerName, dbName.toLowerCase(), true, formattedDate));
        runCommand.add("-d");

        //Hook to attempt to execute catctl
        //test code
        if (testFile.exists()) {
            // The test hook points -d at the target home's work directory instead of rdbms/admin.
            targetAdmin = targetHome + Constants.FILE_SEP + "work";
        }
        runCommand.add(targetAdmin);

        // Container Database - Adding pdb name
        if (containerName != null) {
            // The container name is quoted, with double quotes on Windows and single quotes
            // elsewhere, so names containing '$' such as CDB$ROOT stay one token.
            runCommand.add("-c");
            if (Constants.IS_WINDOWS) {
                runCommand.add("\"" + containerName + "\"");
            } else {
                runCommand.add("'" + containerName + "'");
            }
            runCommand.add("-n");

            // The comparison is case-insensitive with an English locale. A PDB gets the -N thread
            // count plus -I, while CDB$ROOT gets the -n count.
            if (!containerName.toUpperCase(Locale.ENGLISH).equals("CDB$ROOT")) {
                runCommand.add(Integer.toString(optNPdbVal));
                runCommand.add("-I");
                if (isOptN) {
                    logger.info(lang.entxt("CATCTL_OPTION_RUNTIME_VALUE", "-N", optNVal, optNPdbVal));
                }
            } else {
                runCommand.add(Integer.toString(optnRootVal));
                if (isOptn) {
                    logger.info(lang.entxt("CATCTL_OPTION_RUNTIME_VALUE", "-n", optnVal, optnRootVal));
                }
            }
        } else {
            // A non-container database always gets the root thread count, the default one when -n
            // was not given.
            runCommand.add("-n");
            runCommand.add(Integer.toString(optnRootVal));
            if (isOptn) {
                logger.info(lang.entxt("CATCTL_OPTION_RUNTIME_VALUE", "-n", optnVal, optnRootVal));
            }
        }

        //Hook to attempt to execute catctl
        //test code
        if (testFile.exists()) {
            // The test hook runs as sys and adds -f with the absolute path of
            // autoupgrade_catctl.dat.
            runCommand.add("-u");
            runCommand.add("sys");
            runCommand.add("-f");
            runCommand.add(testCatctlFile.getAbsolutePath());
        }

        if (isFlagNeeded) {
            runCommand.add("-t");
        }
        if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.T)) {
            runCommand.add("-T");
        }
        if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.z)) {
            runCommand.add("-z");
        }

        // Restart with the -R option unless this is the first catupgrd execution
        if (!isFirstExecution) {
            runCommand.add("-R");
        } else {
            // unless in upgrade mode and the resume file exists
            if (settings.getDepMode().equals(DeployMode.UPGRADE)) {
                // Resume only applies in UPGRADE deploy mode; in other modes a first execution
                // never restarts, even if the resume file exists.
                if (resumeFile.exists()) {
                    runCommand.add("-R");
                }
            }
        }
        // The upgrade script must be the last argument, after all flags.
        runCommand.add(upgradeSql);
        String cmdLine = "";
        // Joined only for the log line, with a trailing space; the list itself is what gets
        // executed.
        for (String cmd : runCommand) {
            cmdLine += cmd + " ";
        }
        logger.info(lang.entxt("EXECUTING_COMMANDS", cmdLine));
        // A single worker runs the whole catctl call, and task.get() below blocks, so doUpgrade
        // stays synchronous even though the work runs on another thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<Integer> task = service.submit(new CatctlThread(getJob(),
                upgCfg,
                runCommand,
                logFileName,
                formattedDate,
                logger,
                containerName,
                checkForErrors,
                catctlAbortFile,
                dbUpgUtils));
        try {
            retStat = task.get();
        } catch (ExecutionException e) {
            // CatctlThread.call rethrows whatever catctl throws, so that exception arrives here
            // wrapped.
            retStat = 1;
            msgeng = lang.entxt("UPGRADE_EXCEPTION", dbNamDsp);
            msgloc = lang.txt("UPGRADE_EXCEPTION", dbNamDsp);
            // Error text has the form "<UPG code>#<localized message> | <detail>"; the finally
            // block reuses it because isException is set.
            errorMessage = new UPG1404().getError() + "#" + msgloc;
            logger.error(msgeng, e, msgloc);
            // If the exception has no message, the stack trace array is used as the detail.
            if (e.getMessage() != null && !e.getMessage().equals("")) {
                msgerr = e.getMessage();
            } else {
                msgerr = Arrays.toString(e.getStackTrace());
            }
            errorMessage = errorMessage + " | " + msgerr;
            isException = true;
            updateProgressStatusError(msgloc,
                    lang.txt("NONE"),
                    lang.txt("MANUAL"),
                    lang.txt("NONE"),
                    true,
                    msgerr);

            // The upgrade is marked aborted for this job's current stage and container before the
            // method returns.
            database.dbAbortUpgrade(jobId, getJob().getStageName(),
                    containerName, dbName);

            updateDetails(msgloc);
            // The finally block still runs after this return, logging UPGRADE_FAILED with the
            // UPG1404 text, but it does not change the value returned.
            return retStat;
        } catch (InterruptedException e) {
            retStat = 1;
            msgeng = lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp);
            msgloc = lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp);
            errorMessage = new UPG1405().getError() + "#" + msgloc;
            logger.error(msgeng, e, msgloc);
            if (e.getMessage() != null && !e.getMessage().equals("")) {
                msgerr = e.getMessage();
            } else {
                msgerr = Arrays.toString(e.getStackTrace());
            }
            errorMessage = errorMessage + " | " + msgerr;
            isException = true;

            updateProgressStatusError(msgloc,
                    lang.txt("NONE"),
                    lang.txt("MANUAL"),
                    lang.txt("NONE"),
                    true,
                    msgerr);

            database.dbAbortUpgrade(jobId, getJob().getStageName(),
                    containerName, dbName);
            updateDetails(msgloc);

            // Restores the interrupt flag that task.get() cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return retStat;
        } finally {
            // Always stops the worker, including on the exception paths, so the executor never
            // outlives this call.
            service.shutdownNow();
            if (retStat != 0) {
                msgloc = lang.txt("UPGRADE_FAILED", dbNamDsp);
                msgeng = lang.entxt("UPGRADE_FAILED", dbNamDsp);
                updateDetails(msgloc);
                logger.error(msgeng, msgloc);
                // Only a plain non-zero status from catctl gets the generic UPG1400 code;
                // exception paths keep their own code and detail.
                if (!isException) {
                    errorMessage = new UPG1400().getError() + "#" + msgloc;
                }
                msgeng = lang.entxt("UPGRADE_EXCEPTION", errorMessage);
                msgloc = lang.txt("UPGRADE_EXCEPTION", errorMessage);
                logger.error(msgeng, msgloc);
            } else {
                msgloc = lang.txt("UPGRADE_SUCCESS", dbNamDsp);
                msgeng = lang.entxt("UPGRADE_SUCCESS", dbNamDsp);
                updateDetails(msgloc);
                logger.info(msgeng, msgloc);
            }
            msgeng = lang.entxt("UPGRADE_OPERATION", dbNamDsp);
            msgloc = lang.txt("UPGRADE_OPERATION", dbNamDsp);
            logger.info(lang.entxt("END") + msgeng, lang.txt("END") + msgloc);

            // Always reports END_JOB, whatever the result.
            updateDetails(lang.txt("END_JOB", msgloc));

            logger.info(lang.entxt("STOP"));
        }

        return retStat;
    }
}
