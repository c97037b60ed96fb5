/*
 * Derives the per-container file names used during a database upgrade and sizes the work: how many
 * PDBs to upgrade at once and how many catctl.pl phases the upgrade has. getLogName is the shared
 * base for the resume, status and catctl log names, so all names for one container stay
 * consistent. The phase count runs catctl.pl once to write phase.log, checks that file for errors,
 * and reads the last phase number from it. When any of those steps fails it falls back to 100, and
 * the whole path is serialized on the shared upgrade config.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;

public final class DbUpgUtils {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;

    public DbUpgUtils(UpgradeConfig upgCfg, UpgLogger logger) {
        this.upgCfg = upgCfg;
        this.logger = logger;
    }

    /**
     * Scans the file from its last line backward for the latest "[phase " entry and returns that
     * number plus one, so an entry "[phase 52] ..." yields 53. It returns 0 when the file cannot
     * be read or is empty, and the caller replaces that with its default.
     */
    private long getTotalNumberOfPhases(Utilities utilities, String upglogFile) {
        String value = null;
        List<String> logFileAry = null;
        String PHASETAG1 = "[phase ";
        String[] phaseNo = null;
        long retPhaseNo = 0;
        logger.info(lang.entxt("START"));

        try {
            logFileAry = utilities.autoReadFileToAry(upglogFile);
        } catch (UpgException e) {
            retPhaseNo = -1;
        }

        if (retPhaseNo == -1) {
            logger.info(lang.entxt("STOP"));
            return 0;
        }

        if (logFileAry == null || logFileAry.size() == 0) {
            return 0;
        }

        ListIterator<String> listIterator = logFileAry.listIterator(logFileAry.size());
        while (listIterator.hasPrevious()) {
            value = listIterator.previous();
            if (value.contains(PHASETAG1)) {
                // The line is split at its first space and then at the first "]": for "[phase 52]
                // x" the remainder "52] x" leaves "52".
                phaseNo = value.split(" ", 2);
                value = phaseNo[1];
                value = value.trim();
                phaseNo = value.split("]", 2);
                value = phaseNo[0];
                retPhaseNo = Long.parseLong(value) + 1;
                break;
            }
        }
        logger.info(lang.entxt("STOP"));
        return (retPhaseNo);
    }

    String getLogName(String containerName, String dbName) {
        // CDB$ROOT maps to "cdbroot", any other container keeps its name, and a null container
        // falls back to the database name. Every non-word character then becomes an underscore, so
        // "PDB$SEED" gives "pdb_seed".
        String logName = containerName != null ? ((containerName.equalsIgnoreCase("CDB$ROOT")) ? "cdbroot" : containerName) : dbName;
        return logName.replaceAll("\\W", "_").toLowerCase();
    }

    /**
     * Reads options from the config passed in, not from the field. With catctl -n 16 and -N 4 this
     * yields 16 / 4 = 4; if -n is absent or below -N, the given default stands. A non-numeric
     * option value makes parseInt throw NumberFormatException.
     */
    public int getNumofPdbsToRun(int defaultNoOfPdbToRun, boolean isFirstExecution, UpgradeConfig upgCfg) {
        int catctlOptN = oracle.upgrade.autoupgrade.utils.schema.Constants.DEFAULT_PDB_THREADS;
        int catctlOptn = 0;
        int numofPdbPdbsToRun = defaultNoOfPdbToRun;
        int targetVersion = oracle.upgrade.commons.helpers.Utilities.getMajorVersion(upgCfg.getTargetVersion());

        if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.N) == true) {
            catctlOptN = Integer.parseInt(upgCfg.catctlOptionsMap().get(CatctlValidArgs.N));
        }
        if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.n) == true) {
            catctlOptn = Integer.parseInt(upgCfg.catctlOptionsMap().get(CatctlValidArgs.n));
        }
        if (catctlOptn >= catctlOptN) {
            numofPdbPdbsToRun = catctlOptn / catctlOptN;
        }

        //  During the first execution with version 21 or later, only use half the threads for PDBs
        //  unless the -t option was given.
        if (targetVersion >= 21 && numofPdbPdbsToRun > 2 && isFirstExecution == true) {
            // Continuing the example, 4 becomes 2 on a first run to 21 or later. A count of 2 or
            // less is never halved.
            if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.t) == false) {
                numofPdbPdbsToRun = numofPdbPdbsToRun / 2;
            }
        }
        logger.info(lang.entxt("PDBS_TO_RUN", defaultNoOfPdbToRun , numofPdbPdbsToRun ));
        return (numofPdbPdbsToRun);
    }

    public String getResumeName(String containerName, String dbName) {
        // The hyphen joining the two names is itself a non-word character, so "ORCL" with CDB$ROOT
        // becomes orcl_cdbroot.restart in the temp directory.
        String restartLog = containerName != null ? dbName + "-" + getLogName(containerName, dbName) : dbName;
        restartLog = restartLog.replaceAll("\\W", "_").toLowerCase();
        return upgCfg.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + restartLog + ".restart";
    }

    public String getSuccessFailureName(String containerName, String dbName) {
        // Same base name as the resume file, but placed in the dbupgrade directory and returned
        // without an extension.
        String baseFileName = containerName != null ? dbName + "-" + getLogName(containerName, dbName) : dbName;
        baseFileName = baseFileName.replaceAll("\\W", "_").toLowerCase();
        return upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + baseFileName;
    }

    /**
     * This returns the catctl.pl logfile naming conventions
     *
     * @param containerName CDB$ROOT or PDB name
     * @param dbName DB name
     * @param getIdentifier whether only the identifier is used for CDB$ROOT
     * @param formattedDate time stamp for name
     * @return log file name as produced by catctl.pl
     */
    String getCatctlLogFile(String containerName, String dbName, boolean getIdentifier, String formattedDate) {
        String defaultFileName = formattedDate + getLogName(containerName, dbName);

        // Only for CDB$ROOT, when the identifier form is requested and the target is 19 or later,
        // is the name the timestamp alone; otherwise the log name follows the timestamp.
        if (getIdentifier && containerName != null && containerName.equalsIgnoreCase("CDB$ROOT")) {
            if (oracle.upgrade.commons.helpers.Utilities.cmpVersions(upgCfg.getTargetVersion(), Version.V19) >= 0) {
                return formattedDate;
            }
        }
        return defaultFileName;
    }

    public long getPhaseCount(Utilities utilities, CheckForErrors checkForErrors, ExecuteProcess executeProcess, String containerName) {
        // Locking the shared config serializes callers, so concurrent containers cannot both find
        // phase.log missing and start catctl.pl at the same time.
        synchronized (upgCfg) {
            return getPhaseCountNoSync(utilities, checkForErrors, executeProcess, containerName);
        }
    }

    private long getPhaseCountNoSync(Utilities utilities, CheckForErrors checkForErrors, ExecuteProcess executeProcess, String containerName) {
        String msgeng = "";
        String msgloc = "";
        String targetHome = upgCfg.getTargetHome();
        String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";
        Integer DEFAULTMAXPHASES = 100;
        String upgradeSql = "catupgrd.sql";
        String phaseLog = upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + "phase.log";
        String oracleperl = targetHome + Constants.FILE_SEP + "perl" + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "perl";
        String catctlPL = targetAdmin + Constants.FILE_SEP + "catctl.pl";
        long retCount = 0;
        int retStat = 0;
        String retStr = "";
        File file = new File(phaseLog);
        logger.info(lang.entxt("START"));

        //  First time, have not been thru here, so do catctl.pl -d
        if (file.exists() == false) {
            // catctl.pl runs only while phase.log is absent, so later calls reuse the file from
            // the first run; deleting the file makes the next call run it again.
            List<String> runCommand = new ArrayList<>();
            runCommand.add(oracleperl);
            runCommand.add(catctlPL);
            runCommand.add("-d");
            runCommand.add(targetAdmin);
            runCommand.add("-y");
            runCommand.add(upgradeSql);

            ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, phaseLog);
            retStat = pResult.wasSuccessful() ? 0 : 1;
        }

        // This check runs whether or not catctl.pl was started here, so errors in an earlier
        // phase.log also force the default count.
        if (checkForErrors.checkFile(containerName, phaseLog) == 1) {
            retStat = 1;
        }

        if (retStat != 0) {
            retCount = DEFAULTMAXPHASES;    // Do default phase max
        } else {
            retCount = getTotalNumberOfPhases(utilities, phaseLog);
            // Zero from the parser means the file was unreadable, empty or had no phase entry, and
            // is treated like a failure.
            if (retCount == 0) {
                retCount = DEFAULTMAXPHASES;
            }
        }
        msgeng = lang.entxt("PHASE_COUNT_NUMBER", Long.toString(retCount));
        msgloc = lang.txt("PHASE_COUNT_NUMBER", Long.toString(retCount));
        logger.info(msgeng, msgloc);
        logger.info(lang.entxt("STOP"));

        return retCount;
    }
}
