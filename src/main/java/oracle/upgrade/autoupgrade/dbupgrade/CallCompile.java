/*
 * Recompiles invalid objects in one database or container after a fixup stage. doCompilations
 * writes a SQL*Plus script that runs utlprp and utldtchk only when invalid objects exist. After
 * POSTFIXUPS it also appends a report comparing the current invalid objects with those saved in
 * sys.registry$invobj_autoupgrade. The script runs through ExecuteSql, CheckForErrors scans its
 * log, and a failed first run is retried once. A single-thread scheduler runs CheckProgressCompile
 * every minute during the work and is shut down afterwards. A second call on the same instance
 * would therefore be rejected when it tries to schedule again.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * This class will generate compile sql.
 *
 */
public final class CallCompile {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    /**
     * Null for a non-CDB, so scripts run without a container and the display name is just the
     * database name.
     */
    private final String containerName;
    private final CheckForErrors checkForErrors;
    /**
     * The source home during PREFIXUPS and the target home otherwise. The utlprp and utldtchk
     * paths and the error checker both use it.
     */
    private final String oracleHome;
    private final Stage stage;
    private final String dbName;
    private final CheckProgressCompile checkProgressCompile;
    /**
     * Runs the progress check while a compilation is in progress; it is never restarted after
     * shutdown.
     */
    private final ScheduledExecutorService executor;
    private final ExecuteSql sql;
    /**
     * The parallel degree passed to utlprp. It is CPU threads capped at 8 for a non-CDB or
     * CDB$ROOT, and always 2 for any other container. For example, 16 CPU threads give 8 and 4
     * give 4.
     */
    private final short maxCompileThreads;

    /**
     * Constructor for CallCompile.
     *
     * @param jobId         jobId - Job ID
     *
     * @param containerName containerName - Container name
     *
     * @param upgCfg        upgCfg - UpgradeConfig instance
     *
     * @param logger        logger - UpgLogger instance
     *
     * @param stage         stage - current running stage
     *
     * @param sql           sql - ExecuteSql instance
     */
    public CallCompile(final int jobId, final String containerName,
            final UpgradeConfig upgCfg, final UpgLogger logger,
            final Stage stage, final ExecuteSql sql) {
        this.containerName = upgCfg.isCdb() ? containerName : null;
        this.upgCfg = upgCfg;
        this.stage = stage;
        this.logger = logger;
        this.oracleHome = (stage == Stage.PREFIXUPS) ? upgCfg.getSourceHome() :
                upgCfg.getTargetHome();
        this.checkForErrors = new CheckForErrors(this.oracleHome,
                upgCfg.getSID(), logger, upgCfg.getDbName(), jobId,
                stage.toString());
        this.sql = sql;
        this.dbName = upgCfg.getDbName();
        this.checkProgressCompile = new CheckProgressCompile(jobId,
                sql, containerName, logger);
        this.executor = Executors.newSingleThreadScheduledExecutor();
        int maxThreadCount = Math.min(upgCfg.getCpu().getTotalThreads(), 8);
        // isCdb is tested first, so containerName is only dereferenced for a CDB.
        this.maxCompileThreads =
                (short) (upgCfg.isCdb() && !containerName.equals("CDB$ROOT")
                        ? 2
                        : maxThreadCount);
    }

    /**
     * Do the compilations.
     *
     * @return retStat 0, if the compilations was successful, else the error status
     *
     * @throws UpgException - UpgException
     */
    public int doCompilations() throws UpgException {

        // For database orcl and container PDB1, the display name is orcl-PDB1; with no container
        // it is orcl.
        final String compileMsg,
                dbNameDsp = containerName != null ? dbName + "-" + containerName : dbName,
                compileMsgLoc;
        Path rerunLog;
        Path firstRunLog;
        String baseFileName;
        int retStat;

        compileMsg = lang.entxt("COMPILE_OPERATION", dbNameDsp);
        compileMsgLoc = lang.txt("COMPILE_OPERATION", dbNameDsp);
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + compileMsg,
                lang.txt("BEGIN") + compileMsgLoc);
        // Computed once so the script, the first log and the rerun log share one name and
        // timestamp.
        baseFileName = getBaseLogFileName();

        Path compileSql = Paths.get(upgCfg.path(Directories.TEMP_DIR.name()),
                baseFileName + ".sql");
        //create Compile sql file
        createSqlFile(compileSql);

        //Check compilation progress every minute
        executor.scheduleAtFixedRate(checkProgressCompile, 1, 1,
                TimeUnit.MINUTES);

        // The progress check was scheduled just above, first firing after one minute. The finally
        // block shuts it down whether the scripts succeed or throw.
        try {

            firstRunLog = Paths.get(upgCfg.path(stage.getDirectory().name()),
                    baseFileName + ".log");
            // The @@ prefix makes SQL*Plus run the generated script file.
            sql.doSqlCmds(Collections.singletonList("@@" + compileSql),
                    containerName, firstRunLog.toString(), false);

            int retStatFirstRun = checkForErrors.checkFile(containerName,
                    firstRunLog.toString());
            // A non-zero first result triggers exactly one rerun. Only the rerun's result is
            // returned, so errors that a second compile clears count as success.
            if (retStatFirstRun != 0) {
                Path rerunSql;
                // After POSTFIXUPS a fresh script is generated instead of reusing the first one.
                // This rebuilds the compare section from the table state left by the first run,
                // which may have dropped the table.
                if (stage == Stage.POSTFIXUPS) {
                    //if in Postupgrade re-run utlrp
                    rerunSql = Paths.get(
                            upgCfg.path(Directories.TEMP_DIR.name()),
                            baseFileName + "rerun.sql");
                    //create Compile sql file
                    createSqlFile(rerunSql);
                } else {
                    rerunSql = compileSql;
                }

                // The distinct _rerun suffix keeps the first run's log intact beside the rerun
                // log.
                rerunLog = Paths.get(upgCfg.path(stage.getDirectory().name()),
                        baseFileName + "_rerun.log");
                sql.doSqlCmds(Collections.singletonList("@@" + rerunSql),
                        containerName, rerunLog.toString(), false);

                retStat = checkForErrors.checkFile(containerName,
                        rerunLog.toString());
            }else{
                retStat = 0;
            }
        } finally {
            executor.shutdown();
        }

        logger.info(lang.entxt("END") + compileMsg,
                lang.txt("END") + compileMsgLoc);

        if (retStat == 0) {
            logger.infoBoth("COMPILE_SUCCESS", dbNameDsp);
        } else {
            logger.errorBoth("COMPILE_FAILED", dbNameDsp);
        }
        logger.info(lang.entxt("STOP"));

        return retStat;
    }

    /**
     * Method that will write the generated content to the sql file.
     *
     * @param sqlFile sqlFile - compile sql file
     *
     * @throws UpgException - UpgException
     */
    private void createSqlFile(final Path sqlFile)
            throws UpgException {
        try {
            // A leftover file at the same path is removed first. If the delete fails, an
            // UpgException is thrown and no script is written.
            if (Files.deleteIfExists(sqlFile)) {
                logger.info(lang.entxt("DBUPG_M1", sqlFile));
            }
        } catch (final IOException e) {
            logger.error(lang.entxt("DBUPG_M2", sqlFile));
            throw new UpgException(lang.txt("DBUPG_M2", sqlFile));
        }

        final List<String> utlprpContent;

        utlprpContent = this.generateUtlrpContent();
        // The invalid-object compare is added only after POSTFIXUPS and always follows the utlrp
        // section.
        if (stage == Stage.POSTFIXUPS) {
            utlprpContent.addAll(this.generateObjCompareContent());
        }

        Utilities.writeAryToFile(utlprpContent, sqlFile.toString());

    }

    /**
     * Method that will generate Utlrp file content.
     *
     * @return a list of strings that contains the code for the utlrp file
     */
    private List<String> generateUtlrpContent() {

        String oracleAdmin, utlprp, utlprp_cmd, utldtchk, utldtchk_cmd,
                compileCode;
        List<String> utlprpCommandFile;

        // With a / separator and home /h, the script path becomes /h/rdbms/admin/utlprp.sql 8 when
        // 8 threads are allowed. The thread count is passed to utlprp as its argument.
        oracleAdmin = String.join(Constants.FILE_SEP, this.oracleHome, "rdbms", "admin");
        utlprp =
                oracleAdmin + Constants.FILE_SEP + "utlprp.sql " + this.maxCompileThreads;
        utlprp_cmd = "        :utlprp_name := '" + utlprp + "';";
        utldtchk = oracleAdmin + Constants.FILE_SEP + "utldtchk.sql";
        utldtchk_cmd = "        :utldtchk_name := '" + utldtchk + "';";
        // The PL/SQL block starts both bind variables at dbms_registry.nothing_script. It switches
        // them to the utlprp and utldtchk paths only when sys.dba_objects has INVALID rows. The
        // SELECTs then copy the binds into substitution variables through the COLUMN NEW_VALUE
        // settings, and the two @@& lines run whichever scripts were chosen.
        compileCode = String.join(Constants.NEW_LINE,
                "DECLARE",
                "    cnt         NUMBER:=0;",
                "BEGIN",
                "    :utlprp_name   := dbms_registry.nothing_script;",
                "    :utldtchk_name := dbms_registry.nothing_script;",

                "    select count(*) into cnt from sys.dba_objects ",
                "       where status = 'INVALID';",
                "    IF cnt > 0 THEN",
                utlprp_cmd,
                utldtchk_cmd,
                "    END IF;",
                "END;",
                "/",
                "",
                "SET ERRORLOGGING ON TABLE sys.registry$error IDENTIFIER 'UTLRP';",
                "SELECT :utlprp_name   FROM sys.dual;",
                "SELECT :utldtchk_name FROM sys.dual;",
                "@@&utlprp_file",
                "@@&utldtchk_file");

        utlprpCommandFile = new ArrayList<>();
        utlprpCommandFile.add("set echo on time on timing on;");
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM CALL UTLPRP IF THERE ARE INVALID OBJECTS");
        utlprpCommandFile.add("REM");
        // These definitions must come before compileCode. The block and SELECTs need the binds,
        // and the COLUMN lines create utlprp_file and utldtchk_file.
        utlprpCommandFile.add("VARIABLE utlprp_name VARCHAR2(2048)");
        utlprpCommandFile.add("COLUMN  :utlprp_name NEW_VALUE utlprp_file NOPRINT");
        utlprpCommandFile.add("VARIABLE utldtchk_name VARCHAR2(2048)");
        utlprpCommandFile.add("COLUMN  :utldtchk_name NEW_VALUE utldtchk_file NOPRINT");
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM CALL UTLPRP");
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add(compileCode);
        utlprpCommandFile.add("REM");
        utlprpCommandFile.add("REM END OF UTLPRP");

        return utlprpCommandFile;
    }

    /**
     * Method that will generate Invalid Objects Compare file content.
     *
     * @return a list of strings that contains the code for the invalid objects compare
     */
    private List<String> generateObjCompareContent() {

        List<String> objCompCommandFile = new ArrayList<>();
        // Splits the table name into SYS and REGISTRY$INVOBJ_AUTOUPGRADE, upper-cased to match how
        // dba_tables stores owner and table names.
        String[] objUserTable = ("sys.registry$invobj_autoupgrade").toUpperCase()
                .split("\\.");
        //check if the registry$invobj_autoupgrade exists in SYS
        String invalidObjTableQuery = String.format(
                "select count(*) from sys.dba_tables where owner= '%s' and table_name = '%s';",
                objUserTable[0], objUserTable[1]);
        String invalidObjTableResult = sql.simpleQueryNoError(containerName,
                invalidObjTableQuery);
        // A null result counts as the table being absent; otherwise the count text must parse as
        // an integer.
        boolean invalidObjTableExists = invalidObjTableResult != null && Integer.parseInt(invalidObjTableResult) > 0;

        // Without the saved table, only REM lines are added, so nothing is compared.
        if (!invalidObjTableExists) {
            objCompCommandFile.add("REM");
            objCompCommandFile.add("REM NO INVALID OBJECTS TO COMPARE");
            objCompCommandFile.add("REM TABLE sys.registry$invobj_autoupgrade NOT FOUND");
            objCompCommandFile.add("REM");
            return objCompCommandFile;
        }

        objCompCommandFile.add("REM");
        objCompCommandFile.add("REM CALL INVALID OBJECTS COMPARE");
        objCompCommandFile.add("REM");
        objCompCommandFile.add("set linesize 300 serveroutput on;");
        objCompCommandFile.add("");
        objCompCommandFile.add("declare");
        objCompCommandFile.add("  cnt number := 0;");
        objCompCommandFile.add("begin");
        // The generated loop prints up to 250 invalid objects that are not in the saved table. If
        // none remain, it drops the table. If any are listed, it prints
        // AUTOUPGRADE_INVALID_OBJECT_FOUND, with cnt set to 1 as the marker.
        objCompCommandFile.add("  for invobj_cur in(select *");
        objCompCommandFile.add("      from (select owner || '.' || object_name object_name, object_type");
        objCompCommandFile.add("      from sys.dba_objects");
        objCompCommandFile.add("      where status = 'INVALID' ");
        objCompCommandFile.add("  MINUS");
        objCompCommandFile.add("    select object_name, object_type");
        objCompCommandFile.add("    from sys.registry$invobj_autoupgrade) ");
        objCompCommandFile.add("    where rownum <= 250 ");
        objCompCommandFile.add("    order by 2, 1) loop");
        objCompCommandFile.add("    if (cnt=0) then");
        objCompCommandFile.add("      dbms_output.put_line('The Following Invalid Objects have been found. (MAX 250 Listed)');");
        objCompCommandFile.add("    end if;");
        objCompCommandFile.add("    dbms_output.put_line(trim(invobj_cur.object_name) || ' ' ||");
        objCompCommandFile.add("                   '(' || trim(invobj_cur.object_type) || ')');");
        objCompCommandFile.add("    cnt := 1;");
        objCompCommandFile.add("  end loop ;");
        objCompCommandFile.add("  if (cnt=0) then");
        objCompCommandFile.add("    dbms_output.put_line('No invalid objects have been found.');");
        objCompCommandFile.add("    execute immediate 'drop table sys.registry$invobj_autoupgrade';");
        objCompCommandFile.add("  else");
        objCompCommandFile.add("    dbms_output.put_line('AUTOUPGRADE_INVALID_OBJECT_FOUND');");
        objCompCommandFile.add("  end if;");
        objCompCommandFile.add("end;");
        objCompCommandFile.add("/");
        objCompCommandFile.add("REM");
        objCompCommandFile.add("REM END OF INVALID OBJECTS COMPARE");
        objCompCommandFile.add("REM");

        return objCompCommandFile;
    }

    /**
     * Method that will generate the file name for this step.
     * The file name will have the database name, "_autocompile", current date and time
     * and the log name of the container.
     * @return a string representing the file name.
     */
    private String getBaseLogFileName() {

        final Date todaysDate;
        final SimpleDateFormat formatter;
        final DbUpgUtils dbUpgUtils;

        todaysDate = new Date();
        // The timestamp has one-second resolution. ORCL with no container gives orcl_autocompile,
        // then a 14-digit stamp, then the log name from DbUpgUtils.
        formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        dbUpgUtils = new DbUpgUtils(upgCfg, logger);
        return dbName.toLowerCase() + "_autocompile"
                + formatter.format(todaysDate) + dbUpgUtils.getLogName(containerName, dbName);
    }
}
