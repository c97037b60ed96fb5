/*
 * Checks whether a database's time zone file version is older than the one its Oracle home
 * provides, and its fixup runs the time zone upgrade scripts in one container. The check stores
 * its result in the job context under TZ_UPG_<container>. The fixup first reads those entries to
 * skip containers whose root failed. It then fills sqlFiles, opens the container read-write and
 * runs the scripts through UpgTarget. UpgTarget starts one SQL process and a background reader
 * thread that writes its output to a log, tracks script markers in lastScript and raises the
 * shared explode flag on errors. The script loop in call and waitForScriptToEnd poll that flag.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.errors.ErrConstants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * This check looks for a database time zone file version older than the one of the Oracle home.
 * Its fixup runs the time zone upgrade scripts in the container.
 *
 */
@CheckInfo(contact = "checkowner1", fixable = true, lastModified = "19/08/19")
public class old_time_zones_exist
        extends Check
{
    private final Language lang = Language.getInstance();
    /**
     * Field initializers run after the superclass constructor returns, so this is read once per
     * instance from the engine.
     */
    private final String timeZoneLogsBase = this.engine.getFilesBase();
    /**
     * Shared between the stdout reader thread, which sets it, and the fixup loop and wait loop,
     * which stop as soon as they see it set.
     */
    private final AtomicBoolean explode = new AtomicBoolean(false);
    /**
     * Filled by populateScriptsToExecute and then iterated in order by UpgTarget.call, so it must
     * be populated before a target runs.
     */
    private final List<String> sqlFiles = new ArrayList<>();
    /**
     * Codes that UpgTarget.call stores per container in the job context; only FAILURE is compared
     * against by skipFixupDueToRootFailure.
     */
    private static final String SUCCESS = "0";
    private static final String FAILURE = "1";

    /**
     * Constructor for checks - all check classes need to have the same
     *
     * @param engine that will control this check
     */
    public old_time_zones_exist(ChecksEngine engine)
    {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.POSTCHECKS;
        severity = Severity.WARNING;
        rootOrder = RootOrder.APP;
        weight = 10;
        // Uses half the default thread count plus one. For example, 8 threads give 8/2+1 = 5, and
        // 1 thread gives 0+1 = 1, so the result is at least one for any positive count.
        parallelFactor = defaultThreadCount -> defaultThreadCount / 2 + 1;
    }

    /**
     * Checks timezone files mismatch between the current version in the database and the Oracle home.
     */
    @Override
    public Action checkCode(String oh, String conName)
            throws UpgException, SQLException
    {
        // When the time zone upgrade is not requested, the check passes without querying; the
        // exclusion warning is logged only in the post stage.
        if (!uc.isRunTimeZoneUpg()) {
            String checkName = old_time_zones_exist.class.getSimpleName().toUpperCase();
            if (engine.getStage().isPost()) {
                logger.warnBoth("EXCLUDE_TIMEZONE_UPG", checkName, conName);
            }
            return Action.newJavaResult("SUCCESS");
        }
        // Both values are parsed as int, so a non-numeric version string makes this throw
        // NumberFormatException.
        int DB_TZ_VERSION = Integer.parseInt(Utilities.getTimeZone(logger, sql, conName));
        int C_LTZ_CONTENT_VER = Integer.parseInt(engine.val("C_LTZ_CONTENT_VER"));
        String queryDST = "SELECT SUBSTR(property_value, 1, 10) FROM database_properties WHERE property_name = 'DST_UPGRADE_STATE';";
        // Takes the first row of the result; the SUBSTR keeps at most the first 10 characters of
        // the state.
        String dstUpgrState = sql.quickSQL(queryDST).get(0);
        String result;
        // A database already at or above the home's version passes. Otherwise the result joins
        // four values with '#', e.g. DB version 32 and home version 35 give "<db version>#32#<home
        // version>#35".
        if (DB_TZ_VERSION >= C_LTZ_CONTENT_VER) {
            // In the post stage, a DST upgrade state other than NONE is an error even when the
            // version is current.
            if (!dstUpgrState.equals("NONE") && engine.getStage().isPost()) {
                throw new SQLException(lang.entxt("TZ_UPG_STATE_FAIL", dstUpgrState, conName));
            }
            /*
                Record the result in the job context, where the fixups of
                dependent containers look up the state of their root.
            */
            result = "SUCCESS";
            addJobContext("TZ_UPG_" + conName, result);
        }
        else {
            result = engine.val("DB_VERSION_4_DOTS") + "#" + DB_TZ_VERSION
                    + "#" + engine.val("C_ORACLE_VERSION_REPORT")
                    + "#" + C_LTZ_CONTENT_VER;
        }
        return Action.newJavaResult(result);
    }

    /**
     * Fixup method for the Timezone Check.
     * Skips the container when its root failed the timezone upgrade,
     * otherwise executes the timezone upgrade in it.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run)
            throws Exception
    {
        // With run false nothing is executed and only the fix action is returned.
        if (!run) {
            return Action.newJavaFix();
        }
        Optional<Container> container = Utilities.getContainer(uc, conName);
        // A dependent container is not upgraded when its root recorded FAILURE; the exception
        // makes the fixup fail for it.
        if (container.isPresent() && skipFixupDueToRootFailure(container.get())) {
            throw new SQLException(lang.entxt("TZ_ERR_DURING_TZ_UPGR"));
        }
        // Must come before UpgTarget.call, which iterates sqlFiles.
        populateScriptsToExecute(oh);
        logger.info(lang.entxt("TZ_LOGS_LOC", timeZoneLogsBase), lang.txt("TZ_LOGS_LOC", timeZoneLogsBase));
        // The container is opened read-write before the scripts run. When call throws, the PDB
        // reopen below is never reached.
        container.ifPresent(c -> DBUtils.openContainer(db, c, DBOpenMode.READ_WRITE, uc, stage, logger));
        new UpgTarget(conName).call();
        // In proactive fixups mode the PDBs are not reopened in read-write mode afterwards.
        if (uc.getWorkOption() != WorkOption.proactiveFixups) {
            container.ifPresent(c -> DBUtils.openPDBsInRWMode(c, uc, engine.getStage(), logger));
        }
        return Action.newJavaFix();
    }

    private boolean skipFixupDueToRootFailure(Container container)
    {
        // Non-CDB databases and CDB$ROOT itself are never skipped.
        if (!uc.isCdb() || container.getName().equals("CDB$ROOT")) {
            return false;
        }
        String CDB_ROOT_UPGRADE_STATUS_CODE = "TZ_UPG_" + "CDB$ROOT";
        // A missing entry becomes "N/A", which is not FAILURE, so a container whose root has no
        // recorded result proceeds.
        String rootUpgrState = getJobContext(CDB_ROOT_UPGRADE_STATUS_CODE).orElse("N/A");
        if (rootUpgrState.equals(FAILURE)) {
            logger.warnBoth(lang.entxt("TZ_M2", "CDB$ROOT", container.getName()));
            return true;
        }
        else if (container.isApplicationPDB() || container.isApplicationRootClone()) {
            // Throws IllegalStateException when no root container can be resolved for such a
            // container.
            Container rootContainer = container.getRootContainer(uc).orElseThrow(IllegalStateException::new);
            String rootContainerName = rootContainer.getName();
            String rootContainerUpgradeStatusCode = "TZ_UPG_" + rootContainerName;
            rootUpgrState = getJobContext(rootContainerUpgradeStatusCode).orElse("N/A");
            if (rootUpgrState.equals(FAILURE)) {
                logger.warnBoth(lang.entxt("TZ_M2", rootContainerName, container.getName()));
                return true;
            }
        }
        return false;
    }

    /**
     * Populate the required scripts to execute for the upgrade.
     *
     * @param oracleHome where we are looking for the scripts
     */
    private void populateScriptsToExecute(String oracleHome)
    {
        logger.info(lang.entxt("START"));
        // Joining with empty first and last parts puts separators on both sides, e.g. with "/" the
        // base becomes oracleHome + "/rdbms/admin/".
        String scriptBase = oracleHome + String.join(Constants.FILE_SEP, "", "rdbms", "admin", "");
        List<String> scriptNames = Arrays.asList(
                "sqlsessstart.sql",
                "utltz_upg_check.sql",
                "utltz_upg_apply.sql",
                "sqlsessend.sql");
        boolean allScriptsFound = true;
        // Every script is checked, not just the first missing one, so each missing path gets
        // logged.
        for (String scriptName : scriptNames) {
            String scriptTarget = scriptBase + scriptName;
            if (!Files.exists(Paths.get(scriptTarget))) {
                logger.info(lang.entxt("TZ_M16", scriptTarget, oracleHome));
                allScriptsFound = false;
            }
        }
        // All-or-nothing: if any of the four scripts is missing from the home, all four are taken
        // from the bundled fixup resources instead.
        if (allScriptsFound) {
            logger.info(lang.entxt("TZ_M17", oracleHome));
            for (String scriptName : scriptNames) {
                String scriptTarget = scriptBase + scriptName;
                logger.info(lang.entxt("TZ_M20", scriptTarget));
                sqlFiles.add(scriptTarget);
            }
        }
        else { //Falling back to the bundled fixup resources
            logger.info(lang.entxt("TZ_M18"));
            for (String scriptName : scriptNames) {
                String resourceName = engine.getFixUpsFolder() + scriptName;
                // The value returned by unzipResourceToTemp is what gets executed as the script
                // path.
                sqlFiles.add(engine.unzipResourceToTemp(resourceName));
            }
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * This class will take care of the behavior related to the execution in
     * each execution of a given upgrade target
     */
    private class UpgTarget
    {
        /**
         * Written by the reader thread with the name from the latest marker line, and polled by
         * waitForScriptToEnd to know a script has finished.
         */
        private String lastScript = "N/A";
        private final String SCRIPT_PROCESSING = "DONE_PROCESSING_SCRIPT";
        /**
         * Matches a line ending in DONE_PROCESSING_SCRIPT[name], optionally followed by
         * whitespace, and captures name. For example, "DONE_PROCESSING_SCRIPT[/tmp/a.sql]" yields
         * "/tmp/a.sql".
         */
        private final Pattern SCRIPT_PROCESSING_PATTERN = Pattern.compile(".*" + SCRIPT_PROCESSING + "\\[(.*)]\\s*$");
        private final Pattern SQL_ERRORS = ErrConstants.SQL_ERRORS.getRegex();
        private final Pattern IGNORE_ERRORS = ErrConstants.IGNORE_ERRORS.getRegex();
        private final String target;
        private final String threadName;
        private final String logName;

        /**
         * Constructor for the Timezone Upgrade Target Class
         *
         * @param target container we will do the Timezone Upgrade
         */
        UpgTarget(String target)
        {
            this.target = target;
            String prefix = uc.getSourceVersion().replace(".", "");
            // Dots are dropped from the source version, and '$' becomes '_' in the lowercased
            // target. For example, "19.3" and "CDB$ROOT" give "193_cdb_root", so the log file is
            // 193_cdb_root_tz_upg.log.
            String targetFile = prefix + "_" + target.replace("$", "_").toLowerCase();
            logName = timeZoneLogsBase + File.separator + targetFile + "_tz_upg.log";
            // In a CDB the container name goes into the reader thread name, so readers for
            // different containers get distinct names.
            if (uc.isCdb()) {
                threadName = "async_tz_upg_" + target + "_" + uc.getSID();
            }
            else {
                threadName = "async_tz_upg_" + uc.getSID();
            }
        }

        /**
         * Execute script into a container, instrumenting the process
         * to have additional checks in the stdin/stdout flow
         *
         * @return container successfully upgraded
         * @throws Exception when the execution of the scripts fails or reports errors
         */
        public String call()
                throws Exception
        {
            logger.info(lang.entxt("TZ_PROCESSING", target), lang.txt("TZ_PROCESSING", target));
            // Starts as SUCCESS and is switched to FAILURE only in the catch block; the finally
            // block records whichever value is final.
            String errCode = SUCCESS;
            try {
                ExecuteSql execSql;
                // The environment comes from the source home in the pre stage and from the target
                // otherwise; when the plugin-before-upgrade option applies, the target CDB is
                // used.
                if (!uc.getWorkOption().pluginBeforeUpgrade()) {
                    if (stage.isPre()) {
                        execSql = ExecuteSql.execFromSource(logger, uc);
                    }
                    else {
                        execSql = ExecuteSql.execFromTarget(logger, uc);
                    }
                }
                else {
                    execSql = ExecuteSql.execFromTargetCDB(logger, uc);
                }
                ExecuteProcess sql = new ExecuteProcess(execSql.getEnv(), logger);
                Process process = sql.startNonSilentSqlProcessWithLogin(uc, target);
                File logNameFile = new File(logName);
                // A failure to create the file only warns, because the reader opens it with CREATE
                // anyway.
                if (!logNameFile.exists() && !logNameFile.createNewFile()) {
                    logger.warn(lang.entxt("TZ_ERR_C", logName), lang.txt("TZ_ERR_C", logName));
                }
                // The reader is started before any script is sent, so markers and errors are seen
                // while the scripts run.
                stdoutReader(process, logName, logger, threadName);
                int i = 0;
                for (String sqlScript : sqlFiles) {
                    // Only the last script is sent with keepProcessOpen false. With four scripts,
                    // indexes 0 to 2 keep the process open and index 3 does not.
                    boolean keepProcessOpen = i++ != (sqlFiles.size() - 1);
                    logger.debug(lang.entxt("TZ_EXEC", sqlScript, target));
                    logger.info(lang.entxt("EXECUTING_SCRIPT", sqlScript, target),
                            lang.txt("EXECUTING_SCRIPT", sqlScript, target));
                    execSql.executeSqlScript(process, target, sqlScript, keepProcessOpen);
                    // Blocks until the marker for this script comes back, so scripts are run and
                    // checked one at a time.
                    waitForScriptToEnd(process.getOutputStream(), sqlScript, target, logName);
                    logger.debug(lang.entxt("TZ_COMPLETE", sqlScript, target));
                    logger.info(lang.entxt("COMPLETE_SCRIPT", sqlScript, target),
                            lang.txt("COMPLETE_SCRIPT", sqlScript, target));
                    logger.info(lang.entxt("TZ_ERR_SEARCH", sqlScript, target),
                            lang.txt("TZ_ERR_SEARCH", sqlScript, target));
                    // An error flagged by the reader during this script aborts the remaining
                    // scripts; the catch below then records FAILURE.
                    if (explode.get()) {
                        throw new SQLException(lang.entxt("TZ_ERR_DURING_TZ_UPGR"));
                    }
                }
                // waitFor after destroy makes sure the process has ended before exitValue is read,
                // since exitValue throws for a running process.
                process.destroy();
                process.waitFor();
                logger.info(lang.entxt("TZ_EXIT_VAL", process.exitValue(), target),
                        lang.txt("TZ_EXIT_VAL", process.exitValue(), target));
            }
            catch (Exception e) {
                logger.error(lang.entxt("TZ_UPG_EXEC_FAIL", target,
                        lang.entxt("TZ_UPG_EXEC_FAIL_CDBROOT")), e,
                        lang.txt("TZ_UPG_EXEC_FAIL", target,
                                lang.txt("TZ_UPG_EXEC_FAIL_CDBROOT")));
                errCode = FAILURE;
                // The original exception is logged just above; the rethrown one carries only the
                // localized message.
                throw new Exception(lang.txt("TZ_UPG_EXEC_FAIL", target));
            }
            finally {
                String TZ_UPG_TARGET = "TZ_UPG_" + target;
                // Runs on success and on failure, so dependent containers always find a result for
                // this target.
                addJobContext(TZ_UPG_TARGET, errCode);
            }
            return target;
        }

        /**
         * Reads messages from the stdout stream (includes stderr) of the timezone upgrade process
         * modifying the state of execution
         *
         * @param process        actual timezone upgrade process
         * @param actionLog       where we need to store the TZ upgrade log
         * @param logger         UPG_LOGGER
         * @param threadName     Stdout reader thread name
         */
        private void stdoutReader(Process process,
                                  String actionLog,
                                  UpgLogger logger,
                                  String threadName)
        {
            Language lang = Language.getInstance();
            // Both patterns allow an optional leading dot before the ORA code and must match at
            // the start of the line.
            Pattern disconnected = Pattern.compile("^\\.?ORA-03114: not connected to ORACLE.*");
            Pattern notAvailable = Pattern.compile("^\\.?ORA-01034: ORACLE not available.*");
            // The thread is not joined. It ends when stdout reaches end of stream, on an IO error,
            // or on the first error line that cannot be ignored.
            new Thread(() -> {
                Path path = Paths.get(actionLog);
                StandardOpenOption[] options = new StandardOpenOption[]{
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND
                };
                try (InputStream stdout = process.getInputStream();
                     BufferedReader br = new BufferedReader((new InputStreamReader(stdout)));
                     BufferedWriter bw = Files.newBufferedWriter(path, StandardCharsets.UTF_8, options)
                ) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Each line is written and flushed to the log before it is classified, so
                        // the log also holds the line that triggered an abort.
                        bw.append(line).append(System.lineSeparator()).flush();
                        Matcher disconnectionDetected = disconnected.matcher(line);
                        Matcher notAvailableDetected = notAvailable.matcher(line);
                        Matcher lineLooksLikeError = SQL_ERRORS.matcher(line);
                        Matcher currentScriptRunning = SCRIPT_PROCESSING_PATTERN.matcher(line);
                        // Marker lines only update lastScript and are never tested as errors.
                        if (currentScriptRunning.find()) {
                            lastScript = currentScriptRunning.group(1);
                            continue;
                        }
                        // A lost or unavailable connection kills the process, which ends its
                        // output stream.
                        if (disconnectionDetected.find() || notAvailableDetected.find()) {
                            logger.error(lang.entxt("TZ_WAITING_ERR", actionLog),
                                    lang.txt("TZ_WAITING_ERR", actionLog));
                            process.destroy();
                        }
                        // Error lines that also match the ignore pattern are only logged. Any
                        // other error sets explode and stops this reader.
                        if (lineLooksLikeError.find()) {
                            Matcher isIgnorableError = IGNORE_ERRORS.matcher(line);
                            if (isIgnorableError.find()) {
                                logger.info(lang.entxt("TZ_WARN", line, logName),
                                        lang.txt("TZ_WARN", line, logName));
                                continue;
                            }
                            explode.set(true);
                            break;
                        }
                    }
                }
                catch (IOException e) {
                    // A read or write failure kills the process and flags the run as failed, so
                    // the waiting loops stop.
                    logger.warn(lang.entxt("SR_READ_IO_ERR", Utilities.formatTrace(e)),
                            lang.txt("SR_READ_IO_ERR", Utilities.formatTrace(e)));
                    process.destroy();
                    explode.set(true);
                }
            }, threadName).start();
        }

        /**
         * Waits for the message we will send with the
         * name of the current script under execution
         * to be seen in the stdout
         *
         * @param stdin      the process stdin
         * @param scriptName current script
         * @param target     container under upgrade
         * @param logName    action log
         * @throws IOException          for issues during writes to the process stdin
         * @throws InterruptedException if interrupted during os sleep
         */
        private void waitForScriptToEnd(OutputStream stdin,
                                        String scriptName,
                                        String target,
                                        String logName)
                throws IOException, InterruptedException
        {
            if (stdin == null) {
                return;
            }
            // Matched by suffix, so it applies whether the script path comes from the home or from
            // the bundled resources.
            if (scriptName.endsWith("sqlsessend.sql")) {
                // short pause after the session end script instead of waiting for the marker
                TimeUnit.MILLISECONDS.sleep(1500L);
                return;
            }
            // Sent after the script has been submitted, so the marker appears in the output only
            // once the process reaches it.
            String prompt = "prompt " + SCRIPT_PROCESSING + "[" + scriptName + "]" + Constants.NEW_LINE;
            stdin.write(prompt.getBytes());
            stdin.flush();
            LocalDateTime start = LocalDateTime.now();
            // The captured name must equal the full script path exactly, as given in the prompt.
            while (!lastScript.equals(scriptName)) {
                TimeUnit.SECONDS.sleep(1L);
                // Stops waiting early on a flagged error; the caller then throws.
                if (explode.get()) {
                    break;
                }
                // There is no timeout, only a progress message. Because until counts whole
                // minutes, the message first appears after 6 minutes, and start is then reset for
                // the next one.
                if (start.until(LocalDateTime.now(), ChronoUnit.MINUTES) > 5) {
                    start = LocalDateTime.now();
                    logger.info(lang.entxt("TZ_M14", scriptName, target, logName),
                            lang.txt("TZ_M14", scriptName, target, logName));
                }
            }
        }
    }
}
