/*
 * Runs SQL*Plus command scripts and single queries through one ExecuteSql connection to read and
 * change instance, CDB and PDB state: open, mount, restart, shutdown, abort, seed open modes,
 * local undo, application-container levels, PDB create and drop, and a snapshot table of invalid
 * objects. The static factories bind the connection to the source, target, target CDB,
 * smart-selected or a caller-supplied environment. The Oracle home of that environment, the
 * UpgradeConfig and the Stage are shared by every method and feed one CheckForErrors. The
 * int-returning open methods report 0 for success and otherwise the nonzero checkBuf status, while
 * the query and PDB helpers throw SQLException or AutoUpgException. Open paths typically query
 * status or open mode first and only then issue close or open statements, and PDB opening depends
 * on the v$pdbs snapshot taken just before.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.errors.UPG1604;
import oracle.upgrade.autoupgrade.utils.errors.UPG2002;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.PdbOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Implements Stoppable so a running upgrade can interrupt it; stopNow forwards to the executor's
 * stopAllSql.
 */
public class Database implements Stoppable {

    private final Language lang = Language.getInstance();
    private final ExecuteSql executeSql;
    private final CheckForErrors checkForErrors;
    private final UpgLogger logger;
    /**
     * Source home when the executor's environment selects SOURCE, target home for every other
     * selection; used for the session start/end script paths and for CheckForErrors.
     */
    private final String oracleHome;
    /**
     * Lower-cased SID, used only to name the database in failure messages.
     */
    private final String dbName;
    private final UpgradeConfig upgCfg; 
    /**
     * Selects which PDB name list the config returns and is handed to CheckForErrors and AppUtils;
     * createInvalidObjectTable takes its own stage argument instead.
     */
    private final Stage stage;
    
    /**
     * Table that createInvalidObjectTable drops and recreates in each container as a snapshot of
     * objects whose status is INVALID.
     */
    public static final String INVOBJ_TAB = "sys.registry$invobj_autoupgrade";

    /**
     * Creates a Database bound to the given SQL executor.
     *
     * @param executeSql
     * @param logger
     * @param upgCfg
     * @param stage
     */
    private Database(final ExecuteSql executeSql, final UpgLogger logger, final UpgradeConfig upgCfg, final Stage stage) {
        this.executeSql = executeSql;
        this.logger = logger;
        // Example: an executor built by ExecuteSql.execFromSource reports SelectDB.SOURCE, so
        // sourceHome is used; target, target CDB or a smart choice of target all resolve to
        // targetHome.
        this.oracleHome = executeSql.getEnv().getSelectDB() == ExecutionEnv.SelectDB.SOURCE ? upgCfg.getSourceHome() : upgCfg.getTargetHome();
        this.upgCfg = upgCfg;
        this.dbName = upgCfg.getSID().toLowerCase();
        this.stage = stage;
        // Must stay last: createCheckForErrors reads oracleHome, upgCfg, logger and stage, which
        // are only valid once the assignments above have run.
        this.checkForErrors = createCheckForErrors();
    }

    private CheckForErrors createCheckForErrors() {
        logger.debug("Creating instance of CheckForErrors");
        CheckForErrors checkForErrors = new CheckForErrors(oracleHome, upgCfg.getSID(), logger,
                upgCfg.getSID().toLowerCase(), stage.name());
        logger.debug("Database instance creation in progress");
        return checkForErrors;
    }

    /**
     * <p>
     * Returns a Database instance that uses
     * {@link ExecuteSql#smartExec(UpgLogger, UpgradeConfig, Stage) }
     * to select the execution env.  </p>
     *
     * @return
     */
    public static Database useSmartDB(UpgLogger logger, UpgradeConfig upgCfg, Stage stage) {
        // The stage enum is passed straight through, both to smartExec for choosing the
        // environment and to the instance.
        return new Database(ExecuteSql.smartExec(logger, upgCfg, stage), logger, upgCfg, stage);
    }

    /**
     * <p>
     * Returns a Database instance. Shall always use the source env
     * for connection.  </p>
     *
     * @param upgCfg
     * @return
     */
    public static Database useSource(UpgLogger logger, UpgradeConfig upgCfg, String stageName) {
        // The stage name is upper-cased before Stage.valueOf, so "prefixups" resolves to
        // PREFIXUPS; a name matching no constant makes valueOf throw IllegalArgumentException
        // before any connection is used.
        return new Database(ExecuteSql.execFromSource(logger, upgCfg), logger, upgCfg, Stage.valueOf(stageName.toUpperCase()));
    }

    /**
     * <p>
     * Returns a Database instance. Shall always use the target env
     * for connection.  </p>
     *
     * @param upgCfg
     * @return
     */
    public static Database useTarget(UpgLogger logger, UpgradeConfig upgCfg, String stageName) {
        return new Database(ExecuteSql.execFromTarget(logger, upgCfg), logger, upgCfg,Stage.valueOf(stageName.toUpperCase()));
    }

    /**
     * <p>
     * Returns a Database instance. Shall always use the target CDB for connection.  </p>
     *
     * @param upgCfg
     * @return
     */
    public static Database useTargetCDB(UpgLogger logger, UpgradeConfig upgCfg, String stageName) {
        return new Database(ExecuteSql.execFromTargetCDB(logger, upgCfg), logger, upgCfg, Stage.valueOf(stageName.toUpperCase()));
    }

    public static Database useCustomDB(UpgLogger logger, ExecuteSql sql, Stage stage) {
        // The config is taken from the executor itself, so the Oracle home and SID always match
        // the connection the caller built.
        return new Database(sql, logger, sql.getUpgCfg(), stage);
    }

    /**
     * check whether the database is opened in upgrade mode
     *
     * @param isErrorCheck Usually when opening DB if any error occurs, we
     *                     should stop further processing. In some special
     *                     scenarios, we call it without check,so passin this.
     * @return boolean true if db is opened in upgrade mode else false
     */
    public boolean isDBOpenedUpgrade(boolean isErrorCheck) {

        logger.info(lang.entxt("START"));
        // Null container means the executor's default connection; only the upgrade-mode status
        // counts, so a normally opened database returns false.
        boolean isDbOpen = isDBOpen(null, isErrorCheck, true);
        logger.info(lang.entxt("STOP"));
        return isDbOpen;
    }

    /**
     * Check whether the schema is opened in upgrade or normal mode
     *
     * @param isErrorCheck Usually when opening DB if any error occurs, we
     *                     should stop further processing. In some special
     *                     scenarios, we call it without check,so passin this.
     * @return True if the DB is opened else false
     */
    public boolean isDBOpened(boolean isErrorCheck) {
        logger.info(lang.entxt("START"));
        // Tries the upgrade-mode status first and falls back to the normal OPEN status, so at most
        // two v$instance queries run and either state yields true.
        boolean isOpened = isDBOpen(null, isErrorCheck, true);
        if (!isOpened) {
            isOpened = isDBOpen(null, isErrorCheck, false);
        }
        logger.info(lang.entxt("STOP"));
        return isOpened;
    }

    /**
     * check whether the container is opened in upgrade or normal mode
     *
     * @param containerName
     * @param isErrorCheck
     * @return
     */
    public boolean isDBOpened(String containerName, boolean isErrorCheck) {
        logger.info(lang.entxt("START"));
        // Same two-step check as the no-argument variant, but each query runs inside the named
        // container.
        boolean isOpened = isDBOpen(containerName, isErrorCheck, true);
        if (!isOpened) {
            isOpened = isDBOpen(containerName, isErrorCheck, false);
        }
        logger.info(lang.entxt("STOP"));
        return isOpened;
    }

    /**
     * check whether the schema is opened in normal mode or upgrade mode based
     * on last parameter.
     *
     * @param containerName
     * @param isErrorCheck
     * @return
     */
    public boolean isDBOpened(String containerName, boolean isErrorCheck, boolean openDbMode) {
        logger.info(lang.entxt("START"));
        // Single query; openDbMode true matches only the upgrade status, false only the normal
        // OPEN status.
        boolean isOpened = isDBOpen(containerName, isErrorCheck, openDbMode);
        logger.info(lang.entxt("STOP"));
        return isOpened;
    }

    /**
     * check whether the instance status matches the normal or upgrade open mode
     *
     * @param containerName
     * @param isErrorCheck
     * @return
     */
    private boolean isDBOpen(String containerName, boolean isErrorCheck, boolean isDBOpenedForUpgrade) {
        // Shared by every isDBOpened variant; the result depends only on an exact text match of
        // v$instance.status, so any extra output in the buffer makes it false.
        int status = 0;
        boolean isOpened = false;
        String msgeng = null;
        String msgloc = null;

        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN"));

        List<String> sqlCommands = new ArrayList<>();
        String open = "select status from sys.v$instance;";

        sqlCommands.add(open);
        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_VALIDATE"));
        // Runs in the given container, or in the default connection when containerName is null;
        // the buffer is the raw SQL*Plus output.
        String sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, containerName, null, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        // Without error checking status stays 0, so even an error buffer is compared below; it
        // just fails to equal either status value and the method returns false.
        if (isErrorCheck) {
            status = checkForErrors.checkBuf(containerName, sqlRetBuffer);
        }

        logger.info(lang.entxt("END") + lang.entxt("DBOPEN_VALIDATE"));

        if (status == 0 && sqlRetBuffer != null) {
            // Newlines are stripped so a single-row result with a trailing line break can equal
            // the enum's column value exactly.
            sqlRetBuffer = sqlRetBuffer.replaceAll(oracle.upgrade.commons.context.Constants.NEW_LINE, "");
            // Exactly one status can match: with the upgrade flag false only DBStatus.OPEN's
            // column value counts, with it true only OPEN_MIGRATE's.
            if (!isDBOpenedForUpgrade && sqlRetBuffer.equals(DBStatus.OPEN.getColumnVal())) {
                isOpened = true;
            }
            if (isDBOpenedForUpgrade && sqlRetBuffer.equals(DBStatus.OPEN_MIGRATE.getColumnVal())) {
                isOpened = true;
            }
        }

        if (isOpened) {
            msgeng = lang.entxt("DBOPEN_OKAY");
            msgloc = lang.txt("DBOPEN_OKAY");
        } else {
            msgeng = lang.entxt("DBOPEN_ERROR");
            msgloc = lang.txt("DBOPEN_ERROR");
        }

        // The localized text is logged only in error-checking mode; silent probes log the English
        // text alone.
        if (isErrorCheck) {
            logger.info(msgeng, msgloc);
        } else {
            logger.info(msgeng);
        }
        logger.info(lang.entxt("END") + lang.entxt("DBOPEN"));
        logger.info(lang.entxt("STOP"));

        return isOpened;
    }

    /**
     * Check if the DB is open for queries
     *
     * @return
     */
    public boolean isDBOpen() {

        logger.info(lang.entxt("START"));

        // A constant query against dual; the NoError variant does not raise, so a closed or
        // mounted database gives a result other than "open" and the method returns false.
        String result = executeSql.simpleQueryNoError("select 'open' from sys.dual;");

        logger.info(lang.entxt("STOP"));

        return result != null && result.equals("open");
    }

 
    /**
     * Open plugin database ==> Alter pluggable database
     * &lt;pdbname&gt;open upgrade;
     *
     * @param containerName the name of the pluggin to be opened
     * @return 0 if okay else 1
     */
    public int dbOpenPdbForUpgrade(String containerName) {
        // Returns dbOpenPdb's status unchanged: 0 on success, otherwise the checkBuf status.
        return dbOpenPdb(containerName, true);
    }

    /**
     * Open plugin database ==> Alter pluggable database
     * &lt;pdbname&gt;open read write restricted;
     *
     * @param containerName the name of the pluggin to be opened
     * @return 0 if okay else 1
     */
    public int dbOpenPdbNormalRestricted(String containerName) {
        logger.info(lang.entxt("START"));
        // Restricted read-write open of one PDB; the same close-then-open script as the upgrade
        // variant, differing only in the open clause.
        int dbOpenPdb = dbOpenPdb(containerName, false);
        logger.info(lang.entxt("STOP"));
        return dbOpenPdb;
    }
    
    /**
     * Closes the named PDB on all instances and reopens it in openMode, both from CDB$ROOT;
     * returns nothing, so failures are visible only in the log.
     */
    public void dbOpenPDB(DBOpenMode openMode, String conName) {
        logger.info(lang.entxt("START"));
        
        
        
        String closeDML;
        String openDML;
        // Application PDB clones and PDB$SEED get the _oracle_script session setting prepended,
        // joined with a newline into the same script as the alter statement.
        if (AppUtils.pdbIsAppPDBClone(conName, upgCfg, stage) || conName.equals("PDB$SEED")) {
            closeDML = String.join(oracle.upgrade.commons.context.Constants.NEW_LINE, 
                    "alter session set \"_oracle_script\" = true;", 
                    "alter pluggable database \"" + conName + "\" close immediate instances=all;");
            openDML = String.join(oracle.upgrade.commons.context.Constants.NEW_LINE, 
                    "alter session set \"_oracle_script\" = true;", 
                    "alter pluggable database \"" + conName + "\" open " + openMode.getColumnVal().toLowerCase() + " instances=all;");
        } else {
            closeDML = "alter pluggable database \"" + conName + "\" close immediate instances=all;";
            openDML =  "alter pluggable database \"" + conName + "\" open " + openMode.getColumnVal().toLowerCase() + " instances=all;";
        }
        
        try {
            // The close is skipped when the PDB already reports CLOSED or MOUNTED; getDbStatus
            // throws AutoUpgException for a name outside the config's lists, which lands in the
            // catch and is logged.
            DBStatus status = getDbStatus(conName);
            if (status != DBStatus.CLOSED && status != DBStatus.MOUNTED) {
                executeSql.quickSQL("CDB$ROOT", closeDML);
            }
        } catch (AutoUpgException | SQLException e) {
            // ORA-65020 is tolerated silently; any other failure is logged and the method still
            // goes on to the open step.
            if (e.getMessage() != null && e.getMessage().contains("ORA-65020")) {
                // Already closed
            } else {
                logger.error(e.getMessage(), e);
            }
        }

        try {
            // The open statement runs only when the current open mode differs from the requested
            // one, so a PDB already in that mode is not reopened.
            DBOpenMode currentOpenMode = getDbOpenMode(conName);
            if (currentOpenMode != openMode) {
                executeSql.quickSQL("CDB$ROOT", openDML);
            }
            
        } catch (AutoUpgException | SQLException e) {
            
            //ORA-65019: pluggable database <pdb_name> already open
            boolean ora65019 = (e.getMessage() != null && e.getMessage().contains("ORA-65019"));

            //Warning: PDB altered with errors.
            Optional<Job> job = Utilities.getJobFromUpgradeConfig(upgCfg);
            boolean isWarning = e.getMessage() != null && e.getMessage().contains("Warning: PDB altered with errors");
            // The altered-with-errors warning is tolerated only when the job from the config
            // carries a skip_tde_key_import context entry; without a job, or without that entry,
            // it is logged as an error.
            boolean ignorePdbOpenError = isWarning && job.isPresent() && job.get().getJobContext(ContextValues.skip_tde_key_import).isPresent();
                    
            if (ora65019 || ignorePdbOpenError) {
                logger.info(e.getMessage());
            } else {
                logger.error(e.getMessage(), e);
            }
        }
        
        
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Builds a four-command script run on the default connection: the session start script from
     * the Oracle home's rdbms/admin directory, a close of the PDB, the open statement, then the
     * session end script.
     */
    private int dbOpenPdb(String containerName, boolean isUpgradeMode) {

        int retStat = 0;

        List<String> sqlCommands = null;
        String targetHome = oracleHome + oracle.upgrade.commons.context.Constants.FILE_SEP + "rdbms"
                + oracle.upgrade.commons.context.Constants.FILE_SEP + "admin";

        String sqlStartSess = "@@" + targetHome
                + oracle.upgrade.commons.context.Constants.FILE_SEP + "sqlsessstart.sql";

        // The close runs inside a PL/SQL block via execute immediate so its handler can ignore
        // sqlcode -65020 and re-raise anything else; the trailing slash line makes SQL*Plus
        // execute the block.
        String stopPdb = "begin execute immediate 'alter pluggable database \""
                + containerName + "\" close immediate instances=all"
                + "'"
                + ";exception when others then if sqlcode = -65020 then null;else raise; end if; end;\n/\n";

        String openUpgrade = " open upgrade;";
        String openRestricted = " open read write restricted;";

        String startPdb = "alter pluggable database \"" 
                + containerName + "\"";
        String sqlEndSess = "@@" + targetHome
                + oracle.upgrade.commons.context.Constants.FILE_SEP + "sqlsessend .sql";
        String sqlRetBuffer = null;

        logger.info(lang.entxt("START"));
        // Example: container PDB1 with isUpgradeMode true gives alter pluggable database "PDB1"
        // open upgrade; false gives open read write restricted.
        if (isUpgradeMode) {
            startPdb = startPdb + openUpgrade;
        } else {
            startPdb = startPdb + openRestricted;
        }

        sqlCommands = new ArrayList<>();
        sqlCommands.add(sqlStartSess);
        sqlCommands.add(stopPdb);
        sqlCommands.add(startPdb);
        sqlCommands.add(sqlEndSess);

        logger.info(lang.entxt("BEGIN")
                + lang.entxt("DBOPEN_UPGRADE_PDBS", containerName, startPdb));
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

        // Errors are checked against the container name; a nonzero status is logged together with
        // the full buffer and returned to the caller.
        retStat = checkForErrors.checkBuf(containerName, sqlRetBuffer);

        logger.info(lang.entxt("END")
                + lang.entxt("DBOPEN_UPGRADE_PDBS", containerName, startPdb));
        if (retStat != 0) {
            logger.error(
                    lang.entxt("DBOPEN_FAILED",
                            containerName, sqlRetBuffer),
                    lang.txt("DBOPEN_FAILED",
                            containerName, sqlRetBuffer));
            return retStat;
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    
    public void closePDB(String conName) {
        String closeDML = String.join(oracle.upgrade.commons.context.Constants.NEW_LINE, 
                "alter session set \"_oracle_script\" = true;",
                "alter pluggable database \"" + conName + "\" close immediate instances=all;");

        try {
            executeSql.quickSQL("CDB$ROOT", closeDML);
        } catch (SQLException e) {
            if (e.getMessage() != null && e.getMessage().contains("ORA-65020")) {
                // Already closed
            } else {
                logger.error(e.getMessage(), e);
            }
        }
    }
    
    

    /**
     * <p> <code> public int dbOpenForUpgrade (pFile)</code> </p>
     * Open DB with upgrade attribute
     * @param pFile The init file to be used for opening the DB
     * STARTUP UPGRADE
     * @return 0 if upgrade opened successfully
     */
    public int dbOpenForUpgrade(String pFile) {
        logger.info(lang.entxt("START"));
        // Upgrade startup, followed by opening the PDBs of a CDB in upgrade mode.
        int dbOpen = dbOpen(pFile, true, true);
        logger.info(lang.entxt("STOP"));
        return dbOpen;
    }

    /**
     * <p> <code> public int dbOpenRestricted (pFile)</code> </p>
     * Open DB with restricted attribute
     * @param pFile The init file to be used for opening the DB
     * STARTUP RESTRICT
     * @return 0 if normal opened successfully
     */
    public int dbOpenRestricted(String pFile) {
        logger.info(lang.entxt("START"));
        // Restricted startup, followed by opening the PDBs of a CDB restricted read-write.
        int dbOpen = dbOpen(pFile, false, true);
        logger.info(lang.entxt("STOP"));
        return dbOpen;
    }

    public int dbOpenForUpgradeRootOnly(String pFile) {
        logger.info(lang.entxt("START"));
        // Upgrade startup without touching PDBs, so only the root or non-CDB instance is opened.
        int dbOpen = dbOpen(pFile, true, false);
        logger.info(lang.entxt("STOP"));
        return dbOpen;
    }

    public int dbOpenRestrictedRootOnly(String pFile) {
        logger.info(lang.entxt("START"));
        // Restricted startup without opening PDBs.
        int dbOpen = dbOpen(pFile, false, false);
        logger.info(lang.entxt("STOP"));
        return dbOpen;
    }

    /**
     * Open database with -- [startup upgrade pfile=pFile] command
     * 
     * isUpgradeMode: true to open database in upgrade mode if
     * 	 false, open database with startup restrict mode
     * pFile: pfile used to open database
     * isPdbsOpened: true to open the PDBs as well
     * @return 0 okay 1 not okay
     * 
     */
    private int dbOpen(String pFile, boolean isUpgradeMode, boolean isPdbsOpened) {

        // Shuts the instance down, starts it with the given pfile in upgrade or restricted mode,
        // then optionally opens the PDBs; returns 0, 1 for a missing pfile, or the checkBuf status
        // of the failing step.
        int retStat = 0;

        logger.info(lang.entxt("START"));

        // The pfile is checked on the local filesystem before any shutdown, so a missing file
        // leaves the running database untouched.
        File file = new File(pFile);
        if (!file.exists()) {
            // A synthetic ORA-01078 buffer naming the pfile is passed to checkBuf; its returned
            // status is overwritten and the method always returns 1 here.
            retStat = checkForErrors.checkBuf("ORA-01078:" + pFile);
            logger.error(lang.entxt("PFILE", pFile),
                    lang.txt("PFILE", pFile));
            return 1;
        }

        String shutdownCmd = "shutdown immediate;";

        List<String> shutdownCommands = Collections.singletonList(shutdownCmd);

        // The shutdown output is only logged, never checked, so a shutdown of an already stopped
        // instance does not prevent the startup attempt.
        String shutdownBuffer = executeSql.doSqlCmds(shutdownCommands, null, null, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + shutdownBuffer);

        String startUpgrade = "startup upgrade";
        String startRestricted = "startup restrict";

        // Example: pFile /u01/init.ora in upgrade mode gives startup upgrade
        // pfile='/u01/init.ora';
        String withPFile = "pfile='"
                + pFile + "';";

        List<String> openCommands;

        if (isUpgradeMode) {
            openCommands = Collections
                    .singletonList(startUpgrade + " " + withPFile);
        } else {
            openCommands = Collections
                    .singletonList(startRestricted + " " + withPFile);
        }

        logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_UPGRADE", openCommands));
        String openBuffer = executeSql.doSqlCmds(openCommands, null, null, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + openBuffer);

        // Only the startup buffer decides success; a nonzero status returns before any PDB is
        // opened.
        retStat = checkForErrors.checkBuf(openBuffer);

        logger.info(lang.entxt("END") + lang.entxt("DBOPEN_UPGRADE", openCommands));
        if (retStat != 0) {
            logger.error(lang.entxt("DBOPEN_FAILED", dbName, openBuffer),
                    lang.txt("DBOPEN_FAILED", dbName, openBuffer));
            return retStat;
        }
        //opening all except seed PDB
        if (upgCfg.isCdb() && isPdbsOpened) {
            // Logins are always RESTRICTED here, so openAllPdbs issues open upgrade for upgrade
            // mode and open read write restricted otherwise.
            int ret = openAllPDBsInUC(isUpgradeMode ? DBStatus.OPEN_MIGRATE : DBStatus.OPEN, DBLoginStatus.RESTRICTED);
            if (ret != 0) {
                return ret;
            }
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Restart the database into the given status and, for OPEN,
     * the given open mode.
     */
    public void openDB(DBStatus status, DBOpenMode openMode, UpgradeConfig uc) {
        // Restarts the instance through one script of shutdown and startup commands run on one
        // connection; returns nothing and swallows SQL errors.
        logger.info(lang.entxt("START"));
        
        StringBuilder sb = new StringBuilder();
        
        // Close first
        sb.append("SHUTDOWN IMMEDIATE").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
        
        // OPEN_MIGRATE starts in upgrade mode, MOUNTED stops after mount, and OPEN mounts and then
        // opens according to openMode; any other status leaves only the shutdown in the script, so
        // the instance stays down.
        if (status == DBStatus.OPEN_MIGRATE) {
            sb.append("STARTUP UPGRADE").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
        } else if (status == DBStatus.MOUNTED) {
            sb.append("STARTUP MOUNT").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
        } else if (status == DBStatus.OPEN) {
            sb.append("STARTUP MOUNT").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
            switch (openMode) {
                case MOUNTED:
                    // A MOUNTED open mode adds only a blank line, leaving the database mounted
                    // even though OPEN was requested.
                    sb.append(" ").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
                    break;    
                case READ_WRITE:
                    sb.append("ALTER DATABASE OPEN READ WRITE;").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
                    break;
                case READ_ONLY:
                    sb.append("ALTER DATABASE OPEN READ ONLY;").append(oracle.upgrade.commons.context.Constants.NEW_LINE);
                    break;
                default:
                    break;
            }
        }
        
        try {
            logger.info(lang.entxt("DB_1", status.name()));
            // The connection target comes from the uc argument rather than the instance's config:
            // CDB$ROOT for a CDB, the SID otherwise.
            final String conn = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
            executeSql.quickSQL(conn, sb.toString());
        } catch (SQLException e) {
            // A SQLException is logged at info level and not rethrown, so callers cannot tell from
            // the call whether the restart succeeded.
            logger.info(e.getMessage());
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Starts a closed database normally with the pfile and opens all PDBs of a CDB with
     * unrestricted logins; returns 0, 1 for a missing pfile, or a nonzero checkBuf status.
     */
    public int dbOpenNormal(final String pFile) {
        logger.info(lang.entxt("START"));
        
        String pfileClase = "";

        // For the sameverpdb work option the pfile is neither checked nor used, so the startup
        // command becomes startup followed by a bare semicolon.
        if (upgCfg.getWorkOption() != WorkOption.sameverpdb) {
            File file = new File(pFile);
            if (!file.exists()) {
                checkForErrors.checkBuf("ORA-01078:" + pFile);
                logger.error(lang.entxt("PFILE", pFile),
                        lang.txt("PFILE", pFile));
                return 1;
            }

            pfileClase = "pfile='" + pFile + "'";
        }

        int retStat = 0;

        // Startup happens only when the instance reports CLOSED; a mounted or open instance is
        // left as it is and only the PDB step runs.
        if (getDbStatus() == DBStatus.CLOSED) {

            String startUpCmd = "startup " + pfileClase + ";";
            List<String> sqlCommands = Collections.singletonList(startUpCmd);

            logger.info(lang.entxt("BEGIN")
                    + lang.entxt("DBOPEN_NORMAL", startUpCmd));
            String openBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
            logger.info(lang.entxt("SQLPLUS_BUF") + openBuffer);

            retStat = checkForErrors.checkBuf(openBuffer);

            logger.info(lang.entxt("END")
                    + lang.entxt("DBOPEN_NORMAL", startUpCmd));
            if (retStat != 0) {
                logger.error(lang.entxt("DBOPEN_FAILED", dbName, openBuffer),
                        lang.txt("DBOPEN_FAILED", dbName, openBuffer));
                return retStat;
            }
        }

        if (upgCfg.isCdb()) {
            // OPEN with ALLOWED logins maps to a plain open clause in openAllPdbs.
            int ret = openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
            if (ret != 0) {
                return ret;
            }
        }

        logger.info(lang.entxt("STOP"));

        return retStat;
    }

    /**
     * Public wrapper that runs openAllPdbs and converts its SQL*Plus buffer into a checkBuf
     * status, logging the buffer when nonzero.
     */
    public int openAllPDBsInUC(DBStatus dbStatus, DBLoginStatus dbLoginStatus) {
        int retStat;
        String pdbOpenBuffer
                = openAllPdbs(dbStatus, dbLoginStatus);
        retStat = checkForErrors.checkBuf(pdbOpenBuffer);
        if (retStat != 0) {
            logger.error(lang.entxt("DBOPEN_FAILED",
                    dbName, pdbOpenBuffer), lang.txt("DBOPEN_FAILED",
                            dbName, pdbOpenBuffer));
        }
        return retStat;
    }

    /**
     * returns the login mode of an Instance based on a container name.
     *
     * @param conName
     * @return
     */
    public DBLoginStatus getLoginMode(String conName) {
        logger.info(lang.entxt("START"));

        // Trimmed and upper-cased in SQL so DBLoginStatus.getLoginStatus receives a normalized
        // value.
        final String query = "select UPPER(TRIM(logins)) from v$instance;";

        // Uses the NoError query, so a failing query reaches getLoginStatus as whatever the
        // executor returns rather than as an exception.
        String loginsStr = executeSql.simpleQueryNoError(conName, query);

        logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "][" + loginsStr + "]");
        logger.info(lang.entxt("STOP"));

        return DBLoginStatus.getLoginStatus(loginsStr);
    }

    /**
     * Builds and runs the PDB open statements for the stage's PDB list and returns the raw buffer,
     * or null for a non-CDB.
     */
    private String openAllPdbs(DBStatus dbStatus, DBLoginStatus loginStatus) {
        if (!upgCfg.isCdb()) {
            return null;
        }

        String openMode;
        // OPEN_MIGRATE takes priority over the login status; RESTRICTED only matters for a normal
        // open, and anything else gives a plain open.
        if (dbStatus == DBStatus.OPEN_MIGRATE) {
            openMode = "open upgrade";
        } else if (loginStatus == DBLoginStatus.RESTRICTED) {
            openMode = "open read write restricted";
        } else {
            openMode = "open";
        }

        final List<String> pdbs = upgCfg.getPdbNamesList(stage);

        Map<String, PdbOpenMode> pdbStatusMap = null;
        try {
            // A failed v$pdbs query leaves an empty map, so the bulk path is chosen only when the
            // config's PDB list is also empty; otherwise every listed PDB is opened without a
            // prior close.
            pdbStatusMap = getPdbStatusFromCDB();
        } catch (SQLException e) {
            // no PDB status available, continue without it
            pdbStatusMap = Collections.emptyMap();
        }

        // check if any pdb is open in any mode
        final List<String> alreadyOpenPdbs = pdbStatusMap.entrySet().stream()
                .filter(e -> !e.getKey().equals("PDB$SEED"))
                .filter(e -> e.getValue() != PdbOpenMode.MOUNTED)
                .map(Map.Entry::getKey).collect(Collectors.toList());

        logger.info(alreadyOpenPdbs.toString());

        final List<String> openPdbSQL;

        // The single ALL statement is used only when the configured PDB count equals the v$pdbs
        // row count (which includes PDB$SEED) and no non-seed PDB is open; example: config lists
        // PDB1 and PDB2 but v$pdbs has three rows, so the per-PDB path is taken.
        if (pdbs.size() == pdbStatusMap.size() && alreadyOpenPdbs.size() == 0) {
            //ALTER PLUGGABLE DATABASE all open instances=all;
            openPdbSQL = Collections.singletonList("alter pluggable database all " + openMode + getAllInstances() + ";");
        } else {
            // Per-PDB path: PDB$SEED is skipped, an already open PDB is closed first, then each
            // PDB is opened in the chosen mode; example: PDB1 open READ WRITE with upgrade mode
            // gives a close immediate followed by an open upgrade.
            openPdbSQL = new ArrayList<>();
            pdbs.stream()
                    .filter(pdb -> !pdb.equals("PDB$SEED"))
                    .forEach(pdb -> {
                        // close first
                        if (alreadyOpenPdbs.contains(pdb)) {
                            //alter pluggable database <pdb> close immediate
                            openPdbSQL.add(String.format("alter pluggable database \"%s\" %s %s;", pdb, "close immediate", getAllInstances()));
                        }
                        //alter pluggable database pdbs_name <mode> 
                        openPdbSQL.add(String.format("alter pluggable database \"%s\" %s %s;", pdb, openMode, getAllInstances()));
                    });
        }

        final String openPdbStr = String.join(oracle.upgrade.commons.context.Constants.NEW_LINE, openPdbSQL);
        logger.info(lang.entxt("BEGIN")
                + lang.entxt("DBOPEN_NORMAL_PDBS", openPdbStr));

        // All statements go to SQL*Plus in one call, so a failure in one statement appears in the
        // shared buffer that the caller checks.
        final String pdbOpenBuffer = executeSql.doSqlCmds(openPdbSQL, null, null, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + pdbOpenBuffer);

        logger.info(lang.entxt("END"));
        return pdbOpenBuffer;
    }

    /**
     * Maps each v$pdbs row to its open mode using the default connection; a name appearing twice
     * keeps the last row's mode.
     */
    public Map<String, PdbOpenMode> getPdbStatusFromCDB() throws SQLException {
        final String query = "select name || '#' || open_mode from v$pdbs;";
        // result form 
        // <name#open_mode>
        // eg) PDB$SEED#READ_ONLY
        //     PDB1#READ_WRITE

        try {
            final Map<String, PdbOpenMode> pdbMap = new HashMap<>();

            executeSql
                    .quickSQL(null,
                            query, false)
                    .forEach(row -> {
                        // Each row has the form NAME#MODE, so index 0 is the PDB name and index 1
                        // the raw open_mode passed to PdbOpenMode.getOpenMode.
                        String[] columns = row.split("#");
                        String pdbName = columns[0];
                        PdbOpenMode pdbMode = PdbOpenMode
                                .getOpenMode(columns[1]);
                        pdbMap.put(pdbName, pdbMode);
                    });

            logger.info(pdbMap.toString());
            return pdbMap;

        } catch (SQLException e) {
            // Logged and rethrown, so callers decide whether an empty status map is acceptable.
            logger.error(lang.entxt("SQLEXCEPTION"), e);
            throw e;
        }
    }

    /**
     * checks if a DB has the container
     *
     * @param container
     * @return
     */
    public boolean hasPdb(String container) throws SQLException {
        // The name is matched exactly inside quotes, so case must match what v$pdbs stores.
        final String query = String.format("select count(*) from v$pdbs where name='%s';", container);
        
        final String out;
        try {
            out = executeSql.simpleQuery(query);
        } catch (SQLException e) {
            logger.error(lang.entxt("SQLEXCEPTION"), e);
            throw e;
        }
        
        // Integer.parseInt throws NumberFormatException when the output is not a plain number;
        // only a count of exactly 1 counts as existing.
        final int pdbCount = Integer.parseInt(out);
        boolean pdbExists = pdbCount == 1;
        logger.info(lang.entxt("PDB_EXISTS", container, upgCfg.getSID(), pdbExists));

        return pdbExists;
    }

    /**
     * Mount Database with -- [Startup mount pfile=pFile] command
     *
     * @param pFile
     * @return
     */
    public int dbStartupMount(String pFile) {
        // Mounts the instance with the pfile; returns 1 for a missing pfile, otherwise decides
        // from the checkBuf status of the startup buffer.
        logger.info(lang.entxt("START"));
        File file = new File(pFile);

        if (!file.exists()) {
            checkForErrors.checkBuf("ORA-01078:" + pFile);
            logger.error(lang.entxt("PFILE", pFile), lang.txt("PFILE", pFile));
            return 1;
        }

        // Example: pFile /u01/init.ora gives startup mount pfile='/u01/init.ora';
        String startUpCmd = "startup mount pfile='" + pFile + "';";

        List<String> sqlCommands = new ArrayList<>();
        sqlCommands.add(startUpCmd);

        logger.info(lang.entxt("STARTING_DB_MOUNT", startUpCmd));

        String sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

        int retStat = checkForErrors.checkBuf(sqlRetBuffer);

        logger.info(lang.entxt("FINISHED_DB_MOUNT", startUpCmd));
        // Only a status of exactly 1 is reported as a failure; any other value falls through and
        // the method returns 0.
        if (retStat == 1) {
            logger.error(lang.entxt("DBOPEN_FAILED", dbName, sqlRetBuffer),
                    lang.txt("DBOPEN_FAILED", dbName, sqlRetBuffer));
            return retStat;
        }
        logger.info(lang.entxt("STOP"));
        return 0;
    }

    /**
     * this method returns the name of application root for pdb.This method
     * assumes the incoming containerId is truly an application pdb and not an
     * application seed pdb.
     *
     * @param containerName
     * @return
     */
    public String getAppRootFromAppPdb(final String containerName) {

        // The inner query finds the application root's container id for the named PDB and the
        // outer query turns that id back into a name; both run in CDB$ROOT.
        final String query = "select name from SYS.V$CONTAINERS WHERE CON_ID = (select APPLICATION_ROOT_CON_ID FROM SYS.V$CONTAINERS  where name = '"
                + containerName + "');";

        String value = "";

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + query);

        List<String> sqlCommands = new ArrayList<>();

        sqlCommands.add(query);

        // The returned value is the raw SQL*Plus buffer, not trimmed, so it can carry line breaks.
        value = executeSql.doSqlCmds(sqlCommands, "CDB$ROOT", null, true);

        int status = checkForErrors.checkBuf(containerName, value);

        logger.info(lang.entxt("SQLPLUS_BUF") + value);

        // On an error status null is returned instead of the buffer, so callers must treat null as
        // "root unknown".
        if (status != 0) {
            logger.info(lang.entxt("UNABLE_TO_DETERMINE_APP_ROOT", containerName));
            value = null;
        }
        logger.info(lang.entxt("END") + query);
        logger.info(lang.entxt("STOP"));

        return value;

    }

    /**
     * Runs a count query in the given container and reads only the first returned row; true only
     * when that row is exactly "1", so a count of 0 or 2 both give false.
     */
    private boolean isPresent(final String containerName, final String query) throws SQLException {
        String value = null;
        boolean retStat = false;

        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("BEGIN") + query);

        value = executeSql.quickSQL(containerName, query).get(0);

        if (value.equals("1")) {
            retStat = true;
        }

        logger.info(lang.entxt("END") + query + " [" + value + "]");
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Determine whether the container name is level 1 application root PDB.
     *
     * @param containerName
     * @return
     */
    public boolean isApplicationRootPDB(final String containerName) throws SQLException {
        // Counts the container only when it is an application root that is not itself an
        // application root clone, using the CDB$ROOT connection.
        final String query = "select count(*) from sys.v$containers where name = '" + containerName
                + "' AND APPLICATION_ROOT = 'YES' AND APPLICATION_ROOT_CLONE = 'NO';";
        logger.info(lang.entxt("START"));

        boolean retStat = isPresent("CDB$ROOT", query);

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * checks if the container is a level 1 pdb.
     *
     * @param containerName
     * @return
     */
    public boolean isLevel1(final String containerName) throws SQLException {
        final String query = "select count(*) from sys.v$containers where name = '" + containerName
                + "' AND APPLICATION_PDB  = 'NO' AND APPLICATION_SEED = 'NO' AND APPLICATION_ROOT_CLONE  = 'NO';";
        boolean retStat = false;

        logger.info(lang.entxt("START"));

        // CDB$ROOT short-circuits to false without a query; any other container is level 1 when it
        // is neither an application PDB, an application seed nor an application root clone.
        if (!containerName.equals("CDB$ROOT")) {
            retStat = isPresent("CDB$ROOT", query);
        }

        logger.info(lang.entxt("STOP"));
        return retStat;

    }

    /**
     * Get child PDBs in app root for level2 or level3 app root pdb
     *
     * @param containerName
     * @return
     */
    public String isLevel2or3(final String containerName) throws SQLException {

        // Lists, comma-separated, the application-clone PDBs whose application root is the named
        // container and which also appear in v$pdbs.
        final String query = "select listagg(app_pdbs.pdb_name,',') within group (order by app_pdbs.application_root_con_id) from sys.dba_pdbs app_pdbs, sys.dba_pdbs app_root, sys.v$pdbs pdbs where app_root.pdb_name = '"
                + containerName
                + "' and app_pdbs.application_root_con_id = app_root.pdb_id and app_pdbs.application_clone = 'YES' and app_pdbs.pdb_id = pdbs.con_id;";

        String sqlRetBuffer = null;
        List<String> sqlCommands = null;
        int status = 0;
        boolean isPdbAppRoot = false;
        logger.info(lang.entxt("START"));
        // The listing query runs only for an application root; for any other container the method
        // returns null without running it.
        isPdbAppRoot = isApplicationRootPDB(containerName);
        if (isPdbAppRoot) {
            sqlRetBuffer = " ";
            sqlCommands = new ArrayList<>();
            sqlCommands.add(query);
            logger.info(lang.entxt("BEGIN") + query);
            sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, "CDB$ROOT", null, true);
            status = checkForErrors.checkBuf(containerName, sqlRetBuffer);

            logger.info(lang.entxt("END") + query + " [" + sqlRetBuffer + "]");
            if (status != 0) {
                sqlRetBuffer = null;
            } else {
                // Newlines are stripped so callers get a single line such as C1,C2 for two clones;
                // an error status returns null instead.
                sqlRetBuffer = sqlRetBuffer.replaceAll(oracle.upgrade.commons.context.Constants.NEW_LINE, "");
            }
        }

        logger.info(lang.entxt("STOP"));
        return sqlRetBuffer;

    }

    public boolean isLevel4(final String containerName) throws SQLException {
        // Level 4 means an application PDB that is neither an application root nor an application
        // root clone; the count query runs in CDB$ROOT.
        final String query = "select count(*) from sys.v$containers where name = '" + containerName
                + "' AND APPLICATION_PDB = 'YES' AND APPLICATION_ROOT = 'NO' AND APPLICATION_ROOT_CLONE = 'NO';";

        logger.info(lang.entxt("START"));

        boolean retStat = isPresent("CDB$ROOT", query);

        logger.info(lang.entxt("STOP"));

        return retStat;
    }

    /**
     * Aborts a job by killing catcon OS processes in the affected open containers and then
     * shutting down; returns the checkBuf status of the shutdown, or 0 when an exception occurs
     * before that check.
     */
    public int dbAbortUpgrade(int jobId, String moduleName, String containerName, String dbName) {

        int retStat = 0;
        final String shutdownCmd = "shutdown abort;";
        final String shutdownCmdPdb = "shutdown immediate;";
        String msgeng = "";
        String msgloc = "";
        String sJobId = String.valueOf(jobId);
        // Display name used in messages: dbName alone, or dbName-container when a container is
        // given.
        String dbNamDsp = containerName != null ? dbName + "-" + containerName : dbName;

        try {
            logger.info(lang.entxt("START"));
            msgeng = lang.entxt("START_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            msgloc = lang.txt("START_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            logger.info(msgeng, msgloc);

            // Kill commands always run in the target environment, whatever environment this
            // instance's SQL executor uses.
            ExecuteProcess executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(upgCfg), logger);

            if (upgCfg.isCdb()) {
                // A single container when one is given, otherwise every PDB of the stage; each is
                // probed with isDBOpened without error checking, so either open state qualifies.
                final List<String> pdbList = containerName != null ? Collections.singletonList(containerName) : upgCfg.getPdbNamesList(stage);
                pdbList.stream()
                        .filter(conName -> isDBOpened(conName, false))
                        .forEach(conName -> killSqlProcessors(conName, dbName, executeProcess));

                // Root sessions are killed only for a whole-CDB abort when the config includes
                // CDB$ROOT and the default connection reports open.
                if (containerName == null && upgCfg.isIncludeCDBRoot() && isDBOpened(false)) {
                    killSqlProcessors("CDB$ROOT", dbName, executeProcess);
                }

            } else {
                if (isDBOpened(false)) {
                    killSqlProcessors(containerName, dbName, executeProcess);
                }
            }

            logger.info(lang.entxt("DB_M1"));
            List<String> sqlCommands = new ArrayList<>();
            // A named non-root container gets shutdown immediate in that container; the root or a
            // null container gets shutdown abort unless the work option plugs in before upgrade,
            // in which case the command list stays empty.
            if (containerName != null && !containerName.equals("CDB$ROOT")) {
                logger.info(lang.entxt("DB_M2", containerName));
                sqlCommands.add(shutdownCmdPdb);
            }else {
                if (!upgCfg.getWorkOption().pluginBeforeUpgrade()) {
                    logger.info(lang.entxt("DB_M3", containerName));
                    sqlCommands.add(shutdownCmd);
                }
            }

            logger.info(lang.entxt("DB_M4"));

            String sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, containerName, null, true);
            logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
            retStat = checkForErrors.checkBuf(containerName, sqlRetBuffer);
            msgeng = lang.entxt("END_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            msgloc = lang.txt("END_ABORT_JOB", sJobId, moduleName, dbNamDsp);
            logger.info(msgeng, msgloc);
            if (retStat != 0) {
                msgeng = lang.entxt("FAILED_TO_ABORT_JOB", sJobId, moduleName, dbNamDsp);
                msgloc = lang.txt("FAILED_TO_ABORT_JOB", sJobId, moduleName, dbNamDsp);
                logger.error(msgeng, msgloc);
            } else {
                msgeng = lang.entxt("SUCCESS_ABORTING_JOB", sJobId, moduleName, dbNamDsp);
                msgloc = lang.txt("SUCCESS_ABORTING_JOB", sJobId, moduleName, dbNamDsp);
                logger.error(msgeng, msgloc);
            }
        } catch (Exception e) {
            StdUtil.println("database abort error " + e);
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }
    
    /**
     * Reads v$instance.status inside the container after checking it belongs to this upgrade;
     * throws AutoUpgException for anything else.
     */
    public DBStatus getDbStatus(final String conName) throws AutoUpgException {
        logger.info(lang.entxt("START"));

        //for pdb stage, we need to check from non-existing pdb as well.
        final List<String> pdbNames = upgCfg.getPdbNamesList(stage, true);

        // Root and SID are compared case-insensitively, while PDB names must match an entry of the
        // stage list exactly.
        final boolean containerIsRoot = conName.equalsIgnoreCase("CDB$ROOT");
        final boolean containerIsANonCDB = conName.equalsIgnoreCase(upgCfg.getSID());
        final boolean containerIsPDB = pdbNames.contains(conName);

        // The error message lists both the SETUP stage names and the current stage names so a
        // renamed or removed PDB can be spotted.
        if (!containerIsPDB && !containerIsANonCDB && !containerIsRoot) {
            final String originalPdbNames = upgCfg.getPdbNamesList(Stage.SETUP).toString();

            logger.error(lang.entxt("INVALID_CONTAINER", conName, originalPdbNames, pdbNames.toString()),
                    lang.txt("INVALID_CONTAINER", conName, originalPdbNames, pdbNames.toString()));
            logger.info(lang.entxt("STOP"));

            throw new AutoUpgException(lang.entxt("INVALID_CONTAINER", conName, originalPdbNames, pdbNames.toString()));
        }

        final String query = "SELECT STATUS FROM SYS.V$INSTANCE;";
        // The NoError query does not raise; its text is mapped by DBStatus.getStatus.
        final String queryStatus = executeSql.simpleQueryNoError(conName, query, false);
        final DBStatus dbStatus = DBStatus.getStatus(queryStatus);

        logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "][" + dbStatus.name() + "]");
        logger.info(lang.entxt("STOP"));

        return dbStatus;
    }
    
    public DBStatus getDbStatus() {
        try {
            // A CDB is queried through CDB$ROOT, a non-CDB through its SID, which always passes
            // the container check above.
            if (upgCfg.isCdb()) {
                return getDbStatus("CDB$ROOT");
            } else {
                return getDbStatus(upgCfg.getSID());
            }
        } catch (AutoUpgException e) {
            // unknown container => treated as closed
            return DBStatus.CLOSED;
        }
    }

    /**
     * Same container validation as getDbStatus, but reads v$database.open_mode and maps it through
     * DBOpenMode.getOpenMode.
     */
    public DBOpenMode getDbOpenMode(final String conName) throws AutoUpgException {
        logger.info(lang.entxt("START"));

        //for pdb stage, we need to check from non-existing pdb as well.
        final List<String> pdbNames = upgCfg.getPdbNamesList(stage, true);

        final boolean containerIsRoot = conName.equalsIgnoreCase("CDB$ROOT");
        final boolean containerIsANonCDB = conName.equalsIgnoreCase(upgCfg.getSID());
        final boolean containerIsPDB = pdbNames.contains(conName);

        if (!containerIsPDB && !containerIsANonCDB && !containerIsRoot) {
            final String originalPdbNames = upgCfg.getPdbNamesList(Stage.SETUP).toString();

            logger.error(lang.entxt("INVALID_CONTAINER", conName, originalPdbNames, pdbNames.toString()),
                    lang.txt("INVALID_CONTAINER", conName, originalPdbNames, pdbNames.toString()));
            logger.info(lang.entxt("STOP"));

            throw new AutoUpgException(lang.entxt("INVALID_CONTAINER", conName, originalPdbNames, pdbNames.toString()));
        }

        final String query = "SELECT OPEN_MODE FROM SYS.V$DATABASE;";
        final String queryOpenMode = executeSql.simpleQueryNoError(conName, query);
        final DBOpenMode openMode = DBOpenMode.getOpenMode(queryOpenMode);

        logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "][" + openMode.name() + "]");
        logger.info(lang.entxt("STOP"));

        return openMode;
    }

    public DBOpenMode getDbOpenMode() {

        try {
            if (upgCfg.isCdb()) {
                return getDbOpenMode("CDB$ROOT");
            } else {
                return getDbOpenMode(upgCfg.getSID());
            }
        } catch (AutoUpgException e) {
            // unknown container => treated as closed
            return DBOpenMode.CLOSED;
        }
    }
    
    /**
     * Requires a CDB whose config includes PDB$SEED; otherwise logs and throws AutoUpgException
     * before touching the database.
     */
    public void setPdbSeedReadWrite() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        
        if (!upgCfg.isCdb() || !upgCfg.isIncludePDBSeed()) {
            logger.error(lang.entxt("ERROR_PDBSEED_READWRITE"), lang.txt("ERROR_PDBSEED_READWRITE"));
            throw new AutoUpgException(lang.entxt("NOT_CDB"));
        }
        
        String command = "alter session set container=PDB$SEED;\n";
        String closeSeed;
        if (oracle.upgrade.commons.helpers.Utilities.cmpVersions(upgCfg.getSourceVersion(), Version.V12101) == 0) {
            closeSeed = "alter pluggable database PDB$SEED close immediate instances=all;\n";
        } else {
            closeSeed = "alter pluggable database close immediate force instances=all;\n";
        }

        final DBOpenMode openmode = getDbOpenMode("PDB$SEED");
        // Nothing is run when the seed is already READ_WRITE; otherwise the script order is
        // container switch, _oracle_script, close, then open read write on all instances.
        if (openmode != DBOpenMode.READ_WRITE) {
            logger.info(lang.entxt("SETTING_PDBSEED_READWRITE"));
            command += "alter session set \"_oracle_script\"=true;\n";
            
            command += closeSeed;
            
            command += "alter pluggable database open read write instances=all;\n";
            try {
                executeSql.quickSQL("PDB$SEED", command);
            } catch (SQLException e) {
                logger.error(lang.entxt("SQLEXCEPTION"), e);
                // The SQL failure is wrapped in UPG1604 with its message.
                throw new UPG1604(e, e.getMessage());
            }
            logger.info(lang.entxt("FINISHED_PDBSEED_READWRITE"));
        }

        logger.info(lang.entxt("STOP"));
    }

    /**
     * Mirror of setPdbSeedReadWrite: same preconditions and version-dependent close, but reopens
     * the seed read only.
     */
    public void setPdbSeedReadOnly() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        
        if (!upgCfg.isCdb() || !upgCfg.isIncludePDBSeed()) {
            logger.error(lang.entxt("ERROR_PDBSEED_READONLY"), lang.txt("ERROR_PDBSEED_READONLY"));
            throw new AutoUpgException(lang.entxt("NOT_CDB"));
        }
        
        String command = "alter session set container=PDB$SEED;\n";
        String closeSeed = null;
        if (oracle.upgrade.commons.helpers.Utilities.cmpVersions(upgCfg.getSourceVersion(), Version.V12101) == 0) {
            closeSeed = "alter pluggable database PDB$SEED close immediate instances=all;\n";
        } else {
            closeSeed = "alter pluggable database close immediate force instances=all;\n";
        }
        
        DBOpenMode openmode;
        try {
            openmode = getDbOpenMode("PDB$SEED");
            
            // Any mode for which isReadOnly is false triggers the reopen; the script is sent with
            // a null container and itself switches to PDB$SEED.
            if (!openmode.isReadOnly()) {
                logger.info(lang.entxt("SETTING_PDBSEED_READONLY"));
                command += "alter session set \"_oracle_script\"=true;\n";
                
                command += closeSeed;
                
                command += "alter pluggable database PDB$SEED open read only instances=all;\n";
                executeSql.quickSQL(null, command);
                
                logger.info(lang.entxt("FINISHED_PDBSEED_READONLY"));
            }
        } catch (SQLException e) {
            // Both the open-mode check and the script share this handler, which turns a
            // SQLException into AutoUpgException with its message.
            throw new AutoUpgException(e.getMessage());
        }

        logger.info(lang.entxt("STOP"));
    }

    public boolean isDbOpened(String containerName) throws AutoUpgException {
        logger.info(lang.entxt("START"));

        // Any mode other than MOUNTED, as returned by getDbOpenMode, counts as opened.
        final boolean isDbOpenMode = getDbOpenMode(containerName) != DBOpenMode.MOUNTED;

        logger.info(lang.entxt("STOP"));

        return isDbOpenMode;
    }

    public void shutDownDatabase() throws AutoUpgException {
        // A null container shuts down the whole instance with shutdown immediate.
        shutDownDatabase(null);
    }

    public void shutDownDatabase(final String conName) throws AutoUpgException {

        final String shutdownCmd;

        logger.info(lang.entxt("SHUTDOWN_M1", conName, upgCfg.isCdb()));

        // A PDB-level close is used only for a named container that is not the SID, in a CDB, and
        // not a container root per the config; every other case shuts down the whole instance.
        if (conName != null && !conName.equalsIgnoreCase(upgCfg.getSID()) && upgCfg.isCdb() && !upgCfg.isContainerRoot(conName)) {
            if (upgCfg.getRACInfo().isClusterwareResource()) {
                // On a clusterware-managed database the session first disables
                // parallel_force_local and then closes the PDB on all instances; otherwise only
                // the local instance is closed.
                shutdownCmd = "alter session set parallel_force_local=false; "
                        + oracle.upgrade.commons.context.Constants.NEW_LINE + "alter pluggable database "
                        + conName + " close immediate instances=all;";
            } else {
                // ALTER PLUGGABLE DATABASE <name> CLOSE Clause to close the plugged in database (PDB) non-forcefully.
                shutdownCmd = "alter pluggable database " + conName + " close immediate;";
            }
        } else {
            // Shutdown Immediate
            shutdownCmd = "shutdown immediate";
        }
        logger.info(lang.entxt("START"));

        final String shutDb = executeSql.doSqlCmds(Collections.singletonList(shutdownCmd), conName, null, true, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + shutDb);

        // The result is verified by a fresh status query; CLOSED or MOUNTED both count as success,
        // so a closed PDB reporting MOUNTED passes.
        final DBStatus dbStatus = conName != null ? getDbStatus(conName) : getDbStatus();
        if (dbStatus != DBStatus.CLOSED && dbStatus != DBStatus.MOUNTED) {
            final String msgeng = lang.entxt("SHUTDOWN_DB_FAILED", upgCfg.getDbName(), shutDb);
            final String msgloc = lang.txt("SHUTDOWN_DB_FAILED", upgCfg.getDbName(), shutDb);
            logger.error(msgeng, msgloc);
            // Throws with the English message and the shutdown buffer when the container is still
            // open.
            throw new AutoUpgException(msgeng);
        }

        logger.info(lang.entxt("STOP"));
    }
    
    /**
     * Local Undo checker
     * 
     * @param conName {CDB$ROOT|PDB}
     * @return true if enabled
     */
    public boolean isLocalUndoEnabled(final String conName) throws SQLException {
        if (oracle.upgrade.commons.helpers.Utilities.cmpVersions(upgCfg.getSourceVersion(), Version.V12201) < 0) {
            return false;
        }
        final String query = "select property_value from database_properties where PROPERTY_NAME='LOCAL_UNDO_ENABLED';";
        final String localUndoEnabled = executeSql.simpleQuery(conName, query);

        // The property value is compared case-insensitively with TRUE; null or any other value
        // gives false.
        return localUndoEnabled != null && localUndoEnabled.equalsIgnoreCase("TRUE");
    }

    /**
     * Turns on local undo for a CDB; non-CDBs and CDBs whose root already has it enabled return
     * without running anything.
     */
    public void enableLocalUndo() throws SQLException {
        
        if (!upgCfg.isCdb()) {
            return;
        }

        if (isLocalUndoEnabled("CDB$ROOT")) {
            return;
        }

        final String sid = upgCfg.getSID();

        try {
            logger.info(lang.entxt("DB_2", sid), lang.txt("DB_2", sid));
            // Issued on the default connection with a null container; a failure is logged and
            // rethrown.
            executeSql.quickSQL(null, 
                    "ALTER DATABASE LOCAL UNDO ON;", false);
        } catch (SQLException e) {
            logger.info(lang.entxt("DB_3", sid), e);
            throw e;
        }
    }
    
    /**
     * Snapshots invalid objects of one container into INVOBJ_TAB; runs only for the PREFIXUPS
     * stage passed in, and only in DEPLOY mode.
     */
    public void createInvalidObjectTable(String conName, Stage stage) throws AutoUpgException {
        
        final Settings settings = Settings.getInstance();
        
        if (stage != Stage.PREFIXUPS || !settings.getDepMode().equals(DeployMode.DEPLOY)) {
            return;
        }
     
        // Reports use the container name for a CDB and the SID for a non-CDB.
        final String rptName = upgCfg.isCdb() ? conName : upgCfg.getSID();
        logger.info(lang.entxt("INVOBJ_CREATE_START", rptName));
        
        boolean pdb_seed_set_rw = false;
        
        try {
            StringBuilder dropInvobjTableSql = new StringBuilder();
            StringBuilder createInvobjTableSql = new StringBuilder();
            
            // The seed is opened read write only when it is not already, and the flag records this
            // so the finally block restores read only only for a change made here.
            if (conName.equals("PDB$SEED")) {
                if (getDbOpenMode("PDB$SEED") != DBOpenMode.READ_WRITE) {
                    setPdbSeedReadWrite();
                    pdb_seed_set_rw = true;
                }
            } else if (AppUtils.pdbIsAppPDBClone(conName, upgCfg, stage)) {
                dropInvobjTableSql.append("alter session set \"_oracle_script\"=true;\n");
                createInvobjTableSql.append("alter session set \"_oracle_script\"=true;\n");
            }
            
            // The drop runs in a PL/SQL block that maps ORA-00942 to a named exception and ignores
            // it, so a missing table does not stop the recreate.
            dropInvobjTableSql.append(String.join(oracle.upgrade.commons.context.Constants.NEW_LINE
                    , "declare"
                    , "  no_table_found exception;"
                    , "  pragma exception_init(no_table_found, -942);"
                    , "begin"
                    , "  execute immediate 'drop table " + INVOBJ_TAB + "';"
                    , "exception when no_table_found then null;"
                    , "end;"
                    , "/"));
            
            executeSql.quickSQL(conName, dropInvobjTableSql.toString());
            
            // A create-as-select stores owner.object_name and object_type for every object
            // currently marked INVALID in dba_objects.
            createInvobjTableSql.append(String.join(oracle.upgrade.commons.context.Constants.NEW_LINE
                    , "create table " + INVOBJ_TAB 
                    + " as "
                    , "(select owner || '.' || object_name object_name, object_type"
                    , " from sys.dba_objects"
                    , " where status = 'INVALID');"));
            
            executeSql.quickSQL(conName, createInvobjTableSql.toString());
        } catch (SQLException e) {
            String msgloc = e.getMessage();
            
            logger.warn(lang.entxt("INVOBJ_CREATE_ERROR", rptName, e, msgloc), lang.txt("INVOBJ_CREATE_ERROR", rptName, msgloc));
            // Failure is logged as a warning and rethrown as AutoUpgException; the finally block
            // still restores the seed, and its own exception would replace this one.
            throw new AutoUpgException(msgloc);
        } finally {
            if (pdb_seed_set_rw) {
                setPdbSeedReadOnly();
            }
            logger.info(lang.entxt("INVOBJ_CREATE_END", rptName));
        }
    }

    public void restartDB(Stage stage) throws AutoUpgException {
        
        logger.info(lang.entxt("START"));

        // The bounce happens only for the PREUPGRADE stage or an in-place upgrade; other cases go
        // straight to PDB opening.
        if (stage == Stage.PREUPGRADE || upgCfg.getWorkOption().isInPlaceUpgrade()) {
            String shutDownBuf = executeSql.doSqlCmds(Collections.singletonList("shutdown immediate"), null, null, false, false);
            logger.info(lang.entxt("SQLPLUS_BUF") + shutDownBuf);

            // Check if database db is down
            DBStatus dbStatus = getDbStatus();
            // Unlike shutDownDatabase, MOUNTED is not accepted here: anything but CLOSED after
            // shutdown throws UPG1604.
            if (dbStatus != DBStatus.CLOSED) {
                logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", shutDownBuf), shutDownBuf);
                throw new UPG1604();
            }

            // Start the database
            String startUpBuf = executeSql.doSqlCmds(Collections.singletonList("startup"), null, null, false, false);
            logger.info(lang.entxt("SQLPLUS_BUF") + startUpBuf);

            // The startup buffer is checked and a nonzero status throws UPG1604 before any PDB is
            // opened.
            int retStat = checkForErrors.checkBuf(startUpBuf);
            if (retStat != 0) {
                logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", startUpBuf), startUpBuf);
                throw new UPG1604();
            }
        }

        //Open pdbs
        if (upgCfg.getWorkOption() == WorkOption.proactiveFixups) {
            DBUtils.openPDBsForUpgrade(upgCfg, stage, logger);
        } else {
            if (upgCfg.isCdb()) {
                DBUtils.openPDBsInFinalMode(upgCfg, stage, logger);
            }
        }

        logger.info(lang.entxt("STOP"));
    }
    
    public void dbOpenReadOnly() throws AutoUpgException {
        
        // One command string carries both the mount and the read-only open, separated by a
        // newline, so they run as one script.
        String startUpCmd = "startup mount\nalter database open read only;\n";
        logger.info(lang.entxt("START"));

        List<String> sqlCommands = new ArrayList<>();

        sqlCommands.add(startUpCmd);
        logger.info(lang.entxt("BEGIN")
                + lang.entxt("DBOPEN_READ_ONLY", startUpCmd));
        String sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

        int retStat = checkForErrors.checkBuf(sqlRetBuffer);
        logger.info(lang.entxt("END")
                + lang.entxt("DBOPEN_READ_ONLY", startUpCmd));

        if (retStat != 0) {
            logger.error(lang.entxt("DBOPEN_FAILED_READ_ONLY", dbName, sqlRetBuffer),
                    lang.txt("DBOPEN_FAILED_READ_ONLY", dbName, sqlRetBuffer));

            // A failed check throws UPG2002 carrying the buffer, instead of returning a status as
            // the other open methods do.
            throw new UPG2002(sqlRetBuffer);
        }
        logger.info(lang.entxt("STOP"));

    }

    @Override
    public String toString() {
        return "ORACLE_HOME [" + oracleHome + "] ORACLE_SID [" + upgCfg.getSID() + "]";
    }

    public boolean isRAC() throws SQLException {

        // True only when the count is exactly 1, meaning the cluster_database parameter is TRUE.
        final String query = "select count(1) from sys.v$parameter WHERE upper(name) = 'CLUSTER_DATABASE' and value = 'TRUE';";

        logger.info(lang.entxt("START"));

        boolean retStat = isPresent(null, query);

        logger.info(lang.entxt("STOP"));

        return retStat;
    }

    /**
     * Kill the OS processes of the catcon sessions in the container.
     *
     * @param containerName
     * @param dbName
     * @param executeProcess
     */
    private void killSqlProcessors(final String containerName, final String dbName, ExecuteProcess executeProcess) {
        // Finds the OS process ids of sessions whose module starts with catcon.
        final List<String> sqlCommand = new ArrayList<>(Arrays.asList(new String[]{"select s.process from sys.v$process p, v$session s where p.addr=s.paddr and substr(s.module,1,6)='catcon';"}));
        boolean isFound = false;

        final String dspName = containerName != null ? dbName + "-" + containerName : dbName;

        logger.info(lang.entxt("START"));

        String sqlPlusProcIds = executeSql.doSqlCmds(sqlCommand, containerName, null, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlPlusProcIds);

        // Processes are killed only when the buffer passes checkBuf and is non-empty; otherwise
        // only the no-abort message is logged.
        int retStat = checkForErrors.checkBuf(sqlPlusProcIds);

        if (retStat == 0 && sqlPlusProcIds != null && sqlPlusProcIds.length() != 0) {

            // parse the buffer for the process ID at the start of each line
            final Pattern pattern = Pattern.compile("(\\d+)(.*)");
            final Matcher matcher = pattern.matcher(sqlPlusProcIds);
            final List<String> killCommand = new ArrayList<>();

            while (matcher.find()) {

                isFound = true;

                // Windows uses taskkill with force by PID; elsewhere the shell runs kill -9 on the
                // id.
                if (oracle.upgrade.commons.context.Constants.IS_WINDOWS) {
                    killCommand.add("taskkill");
                    killCommand.add("/F");
                    killCommand.add("/PID");
                    killCommand.add(matcher.group(1));
                } else {
                    killCommand.add("/bin/sh");
                    killCommand.add("-c");
                    killCommand.add("kill -9 " + matcher.group(1));
                }

                logger.info(lang.entxt("FORCE_ABORT", matcher.group(1), dspName));

                // Only the exit code of the kill is logged; a failing kill does not stop the loop.
                final ExecuteProcess.ProcessResult pResults = executeProcess.doCmds(killCommand, null, null, true);

                logger.info(lang.entxt("FORCED_ABORT_RESULTS", Integer.toString(pResults.getErrorCode()), dspName));

                // The argument list is cleared after each run so every process gets a command of
                // its own.
                killCommand.clear();
            }
            if (!isFound) {
                logger.info(lang.entxt("NO_FORCED_ABORT", dspName));
            }
            logger.info(lang.entxt("STOP"));

        } else {
            logger.info(lang.entxt("NO_FORCED_ABORT", dspName));
            logger.info(lang.entxt("STOP"));
        }
    }

    public List<String> getSpfileInfo() throws SQLException {

        // One row per instance in the form inst_id@value, read from gv$parameter in CDB$ROOT.
        final String query = "select inst_id||'@'||value from gv$parameter where name='spfile';";

        return executeSql.quickSQL("CDB$ROOT", query);

    }

    /**
     * PDB creation based on xml dump
     * SQL> CREATE PLUGGABLE DATABASE salespdb USING '/disk1/usr/salespdb.xml' ... tempfile reuse;
     * SQL> ALTER PLUGGABLE DATABASE salespdb open;
     *
     * @param conName The name of the PDB to be recreated
     * @param xmlPath The xml file path, previously generated when the pdb was unplugged
     * using alter pluggable database pbd_name unplug into '<path.xml>';
     * @param pdbCopyOption supplies the copy/nocopy expression of the create statement
     */
    public void createOpenPdb(final String conName, final String xmlPath, PdbConversionOption pdbCopyOption) throws SQLException {
        // Example: PDB1 with /tmp/p.xml gives create pluggable database "PDB1" using '/tmp/p.xml'
        // followed by the copy expression and tempfile reuse.
        final String createPdbPreFormat = "create pluggable database \"%s\" using \'%s\' %s tempfile reuse;";
        final String createPdb = String.format(
                createPdbPreFormat,
                conName, xmlPath, pdbCopyOption.getCopyNoCopyExpression());

        final String openPdb = String.format("alter pluggable database \"%s\" %s %s;", conName, "open", getAllInstances());

        try {
            // The open runs only when the create does not throw; both use a null container, and
            // any failure is logged and rethrown.
            executeSql.quickSQL(null, createPdb);
            //no errors

            executeSql.quickSQL(null, openPdb);
            
            logger.info(lang.entxt("PDB_CREATED", conName, upgCfg.getSID()));
        } catch (SQLException e) {
            logger.warn(lang.entxt("PDB_CREATION_FAILED", conName, upgCfg.getTargetCdb()), e);
            throw e;
        }
    }

    /**
     * Drop PDB, including datafiles, from the target CDB.
     *
     * @param container the container whose target PDB is dropped
     */
    public void dropPdbFromTargetCdb(Container container) throws SQLException {
        
        final PDBOptions pdbOptions = upgCfg.getPdbOptions(container);
        // Preconditions: the PDB's conversion must use the COPY base option and the executor must
        // point at the target CDB; otherwise IllegalStateException is thrown before any SQL.
        if (pdbOptions.getConversionOption().getBaseOption() != PdbConversionOption.BaseOption.COPY) {
            throw new IllegalStateException();
        }
        
        if (executeSql.getEnv().getSelectDB() != ExecutionEnv.SelectDB.TARGET_CDB) {
            throw new IllegalStateException();
        }

        final String targetPdbName = upgCfg.getPdbOptions(container).getTargetName();

        // Drops the target name from the PDB options, not the source container's name, together
        // with its datafiles.
        final String dropPdb = String.format("drop pluggable database \"%s\" including datafiles;", targetPdbName);

        try {
            executeSql.quickSQL("CDB$ROOT", dropPdb);
            logger.info(lang.entxt("PDB_DROPPED", targetPdbName, upgCfg.getTargetCdb()));
        } catch (SQLException e) {
            logger.warn(lang.entxt("PDB_DROPPED_FAILED", targetPdbName, upgCfg.getTargetCdb()), e);
            throw e;
        }
    }

    public ExecutionEnv genEnv() {
        return this.executeSql.getEnv();
    }

    @Override
    public void stopNow() {
        executeSql.stopAllSql();
    }
    
    private String getAllInstances() {
        // The all-instances clause is added only for an in-place upgrade on a clusterware-managed
        // database.
        final boolean openInstances = upgCfg.getWorkOption().isInPlaceUpgrade() && upgCfg.getRACInfo().isClusterwareResource();
        // The leading space lets callers append the clause directly; example: the bulk statement
        // becomes alter pluggable database all open upgrade instances=all;
        return openInstances ? " instances=all" : "";
    }
    
}
