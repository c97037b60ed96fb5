/*
 * Runs one prepared catctl command as a Callable and turns its outcome and its log files into a
 * status of 0 or 1. The run records its thread id in the shared job context, starts an abort
 * monitor thread, runs the process and then stops that monitor. It then checks the numbered catctl
 * logs, then the autoupgrade log, then looks for the abort file. Each later check can only turn
 * success into failure, never the reverse.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public final class CatctlThread extends BackBone implements Callable<Integer> {
    private final Language lang = Language.getInstance();
    /**
     * Milliseconds to wait for the abort monitor to finish after the command returns.
     */
    private static final long MAX_JOIN_SLEEP = 20000L;

    private final UpgradeConfig upgCfg;
    private final List<String> runCommand;
    private final String logFileName;
    private final String formattedDate;
    private final UpgLogger logger;
    private final String containerName;
    private final CheckForErrors checkForErrors;
    private final String catctlAbortFile;
    private final DbUpgUtils dbUpgUtils;

    CatctlThread(final Job job,
                 final UpgradeConfig upgCfg,
                 final List<String> runCommand,
                 final String logFileName,
                 final String formattedDate,
                 final UpgLogger logger,
                 final String containerName,
                 final CheckForErrors checkForErrors,
                 final String catctlAbortFile,
                 final DbUpgUtils dbUpgUtils) {
        // The base class is keyed by the job id taken from the supplied Job.
        super(job.getJobId());
        this.upgCfg = upgCfg;
        this.runCommand = runCommand;
        this.logFileName = logFileName;
        this.formattedDate = formattedDate;
        this.logger = logger;
        this.containerName = containerName;
        this.checkForErrors = checkForErrors;
        this.catctlAbortFile = catctlAbortFile;
        this.dbUpgUtils = dbUpgUtils;
    }

    /**
     * Any exception is logged and rethrown unchanged, which makes the caller's Future.get() throw
     * ExecutionException.
     */
    @Override
    public Integer call() {
        try {
            return catctl();
        } catch (Exception e) {
            logger.error(lang.entxt("EXCEPTION_ERROR"), e);
            throw e;
        }
    }

    private int catctl() {
        final String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
        final String dbName = upgCfg.getDbName();

        final ExecuteProcess executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(upgCfg), logger);

        // The thread name uses the bare container name, while messages use the dbName-container
        // form.
        final String dbNam = containerName != null ? containerName : dbName;
        final String dbNamDsp = containerName != null ? (dbName + "-" + containerName) : dbName;
        String fileName = "";
        File file = null;
        String autoUpgradeLog = "";
        String msgeng = "";
        String msgloc = "";
        String msgdsp = "";

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("UPGRADE_THREAD"));

        Thread.currentThread().setName("catctl_" + dbNam);
        // The read and append are done under a class-wide lock so concurrent runs for other
        // containers don't overwrite each other, e.g. "12@" plus thread 15 becomes "12@15@".
        synchronized (CatctlThread.class) {
            String currentContextValue = getJobContext(ContextValues.catctl_threads).orElse("");
            addJobContext(ContextValues.catctl_threads, String.format("%s%s", currentContextValue,
                    Thread.currentThread().getId()) + "@");
        }
        // The path is built from the same false-flag suffix as the catctl logs, prefixed with
        // "autoupgrade" instead of "catupgrd".
        autoUpgradeLog = upgDir + Constants.FILE_SEP + "autoupgrade" + dbUpgUtils.getCatctlLogFile(containerName, dbName.toLowerCase(), false, formattedDate) + ".log";

        // Started before the command and given the same ExecuteProcess, so it can act on the
        // running catctl when the abort file appears.
        AbortCatctlThread abortCatctlThread = new AbortCatctlThread(executeProcess,
                catctlAbortFile," abort_monitor_" + dbNam, logger);
        abortCatctlThread.start();

        final ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, autoUpgradeLog);
        // The process result only sets the starting status; the log checks below can still turn
        // success into failure.
        int retStat = pResult.wasSuccessful() ? 0 : 1;

        abortCatctlThread.stopExecuting();
        abortCatctlThread.join(MAX_JOIN_SLEEP);

        // Checks up to eight numbered logs, 0 through 7, and stops at the first missing one. If
        // logs 0–2 exist and 3 does not, three files are scanned; a missing log 0 is only warned
        // about and leaves the status unchanged.
        for (int i = 0; i < 8; i++) {
            fileName = upgDir + Constants.FILE_SEP + logFileName;
            fileName += dbUpgUtils.getCatctlLogFile(containerName, dbName.toLowerCase(), false, formattedDate);
            fileName += Integer.toString(i) + ".log";
            file = new File(fileName);
            if (file.exists()) {
                logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_FILE", fileName));
                final int retErrStat = checkForErrors.checkFile(containerName, fileName);
                if (retErrStat == 1) {
                    msgeng = lang.entxt("UPGRADE_ERROR_FILE", fileName, dbNamDsp);
                    msgloc = lang.txt("UPGRADE_ERROR_FILE", fileName, dbNamDsp);
                    logger.error(msgeng, msgloc);
                }
                logger.info(lang.entxt("END") + lang.entxt("CHECKING_FILE", fileName));
                // The first failure sticks: a later clean log never resets a non-zero status.
                if (retStat == 0) {
                    retStat = retErrStat;
                }
            } else if (i == 0) {
                logger.warn(lang.entxt("FILE_DOES_NOT_EXIST", fileName), lang.txt("FILE_DOES_NOT_EXIST", fileName));
                break;
            } else {
                break;
            }
        }

        // Check the autoupgrade logfile just in case
        file = new File(autoUpgradeLog);
        // Checked only while everything still looks successful, and its result replaces the status
        // directly.
        if (retStat == 0 && file.exists()) {
            logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_FILE", autoUpgradeLog));
            retStat = checkForErrors.checkFile(containerName, autoUpgradeLog);
            if (retStat == 1) {
                msgeng = lang.entxt("UPGRADE_ERROR_FILE", autoUpgradeLog, dbNamDsp);
                msgloc = lang.txt("UPGRADE_ERROR_FILE", autoUpgradeLog, dbNamDsp);
                logger.error(msgeng, msgloc);
            }
            logger.info(lang.entxt("END") + lang.entxt("CHECKING_FILE", autoUpgradeLog));
        }

        file = new File(catctlAbortFile);
        // The presence of an abort file marks the run as failed even if every log was clean.
        if (retStat == 0 && file.exists()) {
            retStat = 1;
        }

        logger.info(lang.entxt("END") + lang.entxt("UPGRADE_THREAD"));

        logger.info(lang.entxt("STOP"));
        return retStat;
    }
}
