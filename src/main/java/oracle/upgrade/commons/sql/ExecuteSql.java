/*
 * Runs SQL through SQL*Plus child processes started by ExecuteProcess, against the environment
 * (source, target, target CDB, a selected one or a caller-supplied one) that the static factories
 * choose. doSqlCmds starts one process, and executeSql writes the session settings, a marker
 * prompt and the commands to its stdin, collects stdout and returns only the text after the
 * marker. quickSQL runs one query in an inner SQLClient on its own thread with an optional
 * timeout, returns trimmed non-empty lines after the marker, and throws SQLException when a line
 * looks like an ORA-, PLS-, SP2- or Warning message. Running SQLClients sit in a shared
 * synchronized list so that stopAllSql can destroy their processes from another thread.
 */
package oracle.upgrade.commons.sql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.ReadInputStream;

/**
 * Each instance is bound to one ExecutionEnv and one UpgradeConfig for its whole life, and every
 * SQL*Plus process it starts uses that pair.
 */
public class ExecuteSql {
    private final UpgLogger logger;
    private final UpgradeConfig upgCfg;
    private final ExecutionEnv env;
    /**
     * Holds the SQLClients whose quickSQL call is still in progress. It is synchronized because
     * quickSQL adds and removes entries on caller threads while stopAllSql may iterate over it
     * from another thread.
     */
    private final List<SQLClient> sqlClients = Collections.synchronizedList(new ArrayList<>());

    private static final Language lang = Language.getInstance();

    private static final String NEW_LINE = Constants.NEW_LINE;
    private static final String SQL_SETTINGS_ECHO_ON =
            "set echo on time on timing on";
    private static final String SQL_SETTINGS_ECHO_OFF =
            "set echo off heading off pagesize 0 linesize 5000";
    private static final String SQL_SETTINGS_FEEDBACK_OFF = " feedback off";
    private static final String SQL_SETTINGS_FEEDBACK_ON = " feedback on";
    private static final String SERVEROUTPUT_ON = " serveroutput on";
    /**
     * Used only by SQLClient: no echo, no headings or feedback, no page breaks and wide lines, so
     * that stdout holds just the query rows.
     */
    private static final String DEFAULT_STYLE = SQL_SETTINGS_ECHO_OFF + SQL_SETTINGS_FEEDBACK_OFF + " verify off long 5000";
    private static final String SPACE = " ";
    private static final String EQUAL_MSG = "=";
    private static final String EXIT_SQLPLUS = "exit\n";
    /**
     * Any value of zero or less makes quickSQL wait with an untimed join, so -1 means "no
     * timeout".
     */
    private static final long DEFAULT_TIMEOUT = -1L;
    /**
     * Group 3 is the prefix (ORA, .ORA, PLS or SP2), group 4 is its 4 or 5 digits and group 5 is
     * the text after the colon. For "ORA-00942: table or view does not exist" group 3 is "ORA",
     * group 4 is "00942" and group 5 is " table or view does not exist". For a "Warning: ..."
     * line, groups 3 and 4 are null.
     */
    private static final Pattern COMMON_ERRORS = Pattern.compile("^(((\\.?ORA|PLS|SP2)-(\\d{4,5}))|Warning):(.*)$");

    private static final String SQL_COMMAND_MSG = lang.entxt("SQL_COMMAND") + SPACE + lang.entxt("COMMAND");
    private static final String SQL_COMMANDS_MSG = lang.entxt("SQL_COMMAND") + SPACE + lang.entxt("COMMANDS");
    private static final String SQL_SENDING_CMDS_MSG = lang.entxt("SENDING") + SPACE + lang.entxt("COMMANDS");
    private static final String SQL_SENDING_CMD_MSG = lang.entxt("SENDING") + SPACE + lang.entxt("COMMAND") + ": ";
    private static final String SQL_START_SQLPLUS_MSG = lang.entxt("START") + SPACE + lang.entxt("SQL_COMMAND");
    private static final String SQL_PROCESS_FAILEDEN = lang.entxt("CREATE_PROCESS") + SPACE
            + lang.entxt("SQL_COMMAND") + SPACE + lang.entxt("FAILED");
    private static final String SQL_PROCESS_FAILEDLOC = lang.txt("CREATE_PROCESS") + SPACE
            + lang.txt("SQL_COMMAND") + SPACE + lang.txt("FAILED");
    private static final String SQL_EXECUTE_MSG = lang.entxt("EXECUTING_CMDS") + SPACE + SQL_COMMANDS_MSG;
    private static final String CONTAINER_MSG = lang.entxt("CONTAINER_NAME") + SPACE + EQUAL_MSG + SPACE;
    private static final String PROCESS_MSG = lang.entxt("PROCESS") + SPACE + EQUAL_MSG + SPACE;

    // This marker is prompted to sqlplus; output before it is login output, output after it belongs to the executed commands
    private static final String outputMarker = "AutoUpgrade###login.sql DONE###AutoUpgrade";

    /**
     * The constructor is private, so callers go through the factory methods below, which choose
     * the ExecutionEnv.
     */
    private ExecuteSql(ExecutionEnv env, UpgLogger logger, UpgradeConfig upgCfg) {
        this.logger = logger;
        this.upgCfg = upgCfg;
        this.env = env;
    }

    /**
     * Picks the source, target or target CDB environment depending on the given stage.
     * @param logger
     * @param upgCfg
     * @param stage
     * @return
     */
    public static ExecuteSql smartExec(UpgLogger logger, UpgradeConfig upgCfg, Stage stage) {
        // Two flags drive the choice. beforeTransition is true when no transition stage is
        // configured or when getStageOrder reports BEFORE for it. beforeUpgrade is true when
        // getStageOrder reports BEFORE for DBUPGRADE.
        boolean beforeTransition;
        boolean beforeUpgrade;
        Optional<Stage> transitionStage = upgCfg.getWorkOption().getTransitionStage();
        // SETUP skips the stage-order lookups and is always treated as coming before both the
        // transition and the upgrade.
        if (stage == Stage.SETUP) {
            beforeTransition = true;
            beforeUpgrade = true;
        } else {
            beforeTransition = !transitionStage.isPresent()
                    ||  Utilities.getStageOrder(upgCfg, transitionStage.get()) == StageOrder.BEFORE;
            beforeUpgrade = Utilities.getStageOrder(upgCfg, Stage.DBUPGRADE) == StageOrder.BEFORE;
        }

        if (beforeTransition) {
            DeployMode deployMode = Settings.getInstance().getDepMode();
            // In the UPGRADE and POSTFIXUPS deploy modes, SETUP is sent to the target home even
            // though it counts as "before upgrade". For example, SETUP in UPGRADE mode goes to
            // execFromTarget, while SETUP in any other mode goes to execFromSource.
            boolean setupInTarget = stage == Stage.SETUP && Arrays.asList(DeployMode.UPGRADE, DeployMode.POSTFIXUPS).contains(deployMode);

            // Before the transition, the source env is used only while the upgrade has not yet
            // been reached. Later stages, and the SETUP case above, use the target.
            if (beforeUpgrade && !setupInTarget) {
                return ExecuteSql.execFromSource(logger, upgCfg);
            } else {
                return ExecuteSql.execFromTarget(logger, upgCfg);
            }
        } else {
            // Once the transition stage has been passed, queries run against the target CDB
            // environment.
            return ExecuteSql.execFromTargetCDB(logger, upgCfg);
        }
    }

    /**
     * Execute a task from source database.
     * @param logger
     * @param upgCfg
     * @return
     */
    public static ExecuteSql execFromSource(UpgLogger logger, UpgradeConfig upgCfg) {
        return new ExecuteSql(ExecutionEnv.getSourceEnv(upgCfg), logger, upgCfg);
    }

    /**
     * Execute a task from target database.
     * @param logger
     * @param upgCfg
     * @return
     */
    public static ExecuteSql execFromTarget(UpgLogger logger, UpgradeConfig upgCfg) {
        return new ExecuteSql(ExecutionEnv.getTargetEnv(upgCfg), logger, upgCfg);
    }

    /**
     * Execute a task from target CDB.
     * @param logger
     * @param upgCfg
     * @return
     */
    public static ExecuteSql execFromTargetCDB(UpgLogger logger, UpgradeConfig upgCfg) {
        return new ExecuteSql(ExecutionEnv.getTargetCDBEnv(upgCfg), logger, upgCfg);
    }

    /**
     * Returns an execute SQL object depending on the selectDB parameter.
     * @param logger
     * @param upgCfg
     * @param selectDB
     * @return
     */
    public static ExecuteSql execFromSelectDB(UpgLogger logger, UpgradeConfig upgCfg, ExecutionEnv.SelectDB selectDB) {
        return new ExecuteSql(ExecutionEnv.getEnv(upgCfg, selectDB), logger, upgCfg);
    }

    /**
     * Execute a task from an arbitrary execution environment (we don't know which database it will execute against).
     * The configuration used is a minimal one: `isCDB` is derived from `pdbs` and the versions are unknown (N/A).
     * This will probably lead to failures if new code is introduced trying to use any of this values.
     * @param env
     * @param logger
     * @param pdbs
     * @return
     */
    public static ExecuteSql execNoConfig(ExecutionEnv env, UpgLogger logger, List<Container> pdbs) {
        // Throws NullPointerException when the env has no SID, because the SID also becomes the
        // database name in the minimal config.
        String oracleSid = Objects.requireNonNull(env.getOracleSid());
        // An empty pdbs list gives isCDB false. With one or more containers, isCDB is true and
        // SQLClient keeps the conName it is given.
        UpgradeConfig defaultCfg = new UpgradeConfigBuilder().sid(oracleSid).dbName(oracleSid).isCDB(pdbs.size() > 0).pdbs(pdbs)
                .dbVersion("N/A").targetVersion("N/A").build();
        return new ExecuteSql(env, logger, defaultCfg);
    }


    /**
     * SQL execution helper
     *
     * @param conName
     * @param process
     * @param sqlCommands
     * @param fileName
     * @param isEchoOff
     * @param isFeedbackOff
     * @return
     */
    private String executeSql(String conName,
                              Process process, List<String> sqlCommands,
                              String fileName, Boolean isEchoOff, Boolean isFeedbackOff) {
        String containerName = conName != null ? conName : lang.entxt("NONE");
        String processMsg = process != null ? process.toString() : "0";
        String startMsg = CONTAINER_MSG + containerName + SPACE + PROCESS_MSG + processMsg;
        // For isEchoOff=true and isFeedbackOff=false this builds "set echo off heading off
        // pagesize 0 linesize 5000 feedback on;" followed by NEW_LINE.
        String settings = (isEchoOff ? SQL_SETTINGS_ECHO_OFF : SQL_SETTINGS_ECHO_ON) +
                (isFeedbackOff ? SQL_SETTINGS_FEEDBACK_OFF : SQL_SETTINGS_FEEDBACK_ON) + ";" + NEW_LINE;

        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("BEGIN") + startMsg);

        // When there is no process to talk to, the method logs the condition and returns the
        // fileName argument unchanged instead of any output.
        if (process == null) {
            String msgeng = lang.entxt("INVALID_PROCID");
            String msgloc = lang.txt("INVALID_PROCID");
            logger.info(msgeng, msgloc);
            logger.info(lang.entxt("END") + startMsg);
            logger.info(lang.entxt("STOP"));
            return fileName;
        }

        // prepend the session settings to the command list to be executed
        // as well as the marker used to filter out output
        String retResult;
        try {
            List<String> sqlToRun = new ArrayList<>();
            // The settings go first so they apply to every later command. The marker prompt goes
            // next, so that filterResult can cut away the login output that comes before it.
            sqlToRun.add(settings);
            sqlToRun.add("prompt " + outputMarker);
            sqlToRun.addAll(sqlCommands);
            logger.info(lang.entxt("BEGIN") + SQL_SENDING_CMDS_MSG);
            OutputStream outputStream = process.getOutputStream();
            PrintWriter sqlplusPrintWriter = new PrintWriter(outputStream);
            for (String sql : sqlToRun) {
                String msg = SQL_SENDING_CMD_MSG + sql;
                logger.info(lang.entxt("BEGIN") + msg);
                String sqlStatement = sql + NEW_LINE;
                // With echo on, each statement is also sent as a PROMPT so that its text appears
                // in the output just before the statement's own results.
                if (!isEchoOff) sqlplusPrintWriter.println("PROMPT " + sqlStatement);
                sqlplusPrintWriter.println(sqlStatement);
                logger.info(lang.entxt("END") + msg);
            }
            // Closing the writer closes the process stdin. SQL*Plus then reaches end of input
            // after the last command, so the read and waitFor below can finish.
            sqlplusPrintWriter.close();
            logger.info(lang.entxt("END") + SQL_SENDING_CMDS_MSG);

            logger.info(lang.entxt("BEGIN") + lang.entxt("RETRIEVING_RESULTS"));

            // Read stdout asynchronously
            StringBuffer stdout = new StringBuffer();
            // Stdout is read on a separate thread into the buffer (the fileName is passed along to
            // the reader). Joining that thread before waitFor means the whole output has been
            // collected once the process has exited.
            Thread stdoutThread = ReadInputStream.asynchronousRead(process.getInputStream(), stdout, fileName, logger);

            stdoutThread.join();
            // Waiting for SQL*Plus to exit
            process.waitFor();

            logger.info(lang.entxt("END") + lang.entxt("RETRIEVING_RESULTS"));

            logger.info(lang.entxt("END") + startMsg);
            // Filter output
            retResult = filterResult(stdout, sqlCommands.toString());
        } catch (InterruptedException e) {
            String msgeng = lang.entxt("INTERRUPTED_ERROR");
            String msgloc = lang.txt("INTERRUPTED_ERROR");
            logger.error(msgeng, e, msgloc);
            // The thread's interrupt flag is set again so that callers can still see the
            // interruption. The caller then gets an empty string instead of partial output.
            Thread.currentThread().interrupt();
            logger.info(lang.entxt("STOP"));
            return "";
        }
        logger.info(lang.entxt("STOP"));
        return retResult;
    }

    /**
     * The script call is written to a process the caller started and still owns. With
     * keepProcessOpen the process stays running so that more commands can follow.
     */
    public void executeSqlScript(Process process, String conName, String sqlScript, boolean keepProcessOpen) throws IOException, InterruptedException {
        String iSqlScript;
        // A bare path is turned into a SQL*Plus script call. For example, "/tmp/x.sql" becomes
        // "@/tmp/x.sql" plus NEW_LINE, while "@/tmp/x.sql" only gets the newline added.
        if (!sqlScript.startsWith("@")) {
            iSqlScript = "@" + sqlScript + NEW_LINE;
        } else {
            iSqlScript = sqlScript + NEW_LINE;
        }

        OutputStream stdin = process.getOutputStream();
        sendSqlCmdToSqlPlus(stdin, conName, iSqlScript);

        // Sending "exit" makes SQL*Plus end, so waitFor returns after the script has finished.
        if (!keepProcessOpen) {
            stdin.write(EXIT_SQLPLUS.getBytes());
            stdin.flush();
            process.waitFor();
        }
    }

    /**
     * Run a simple query and return the first line of the result, or null if there is none.<br>
     * <strong>Note:</strong> This method will start a SQL*Plus process for each query that is executed.
     *
     * @param conName
     * @param query
     * @return
     */
    public String simpleQuery(String conName, String query, boolean logError) throws SQLException {
        List<String> queryList = quickSQL(conName, query, DEFAULT_TIMEOUT, false, logError);
        // serveroutput is off here, so only query rows come back. A query with no output lines
        // gives null.
        return queryList != null && queryList.size() > 0 ? queryList.get(0) : null;
    }

    /**
     * These overloads fill in logError=true and a null container.
     */
    public String simpleQuery(String conName, String query) throws SQLException {
        return simpleQuery(conName, query, true);
    }

    public String simpleQuery(String query) throws SQLException {
        return simpleQuery(null, query);
    }

    public String simpleQueryNoError(String conName, String query) {
        return simpleQueryNoError(conName, query, true);
    }

    /**
     * Any SQLException, whether it comes from a SQL error, an aborted run or a timeout, is turned
     * into null, so callers cannot tell a failed query from an empty result.
     */
    public String simpleQueryNoError(String conName, String query, boolean logError) {
        try {
            return simpleQuery(conName, query, logError);
        } catch (SQLException e) {
            return null;
        }
    }

    public String simpleQueryNoError(String query) {
        return simpleQueryNoError(null, query);
    }

    /**
     * Simple implementation of a select, returning the non-empty output lines as a list of Strings.
     * @param query We do not coerce the query to <code>query.trim()</code> but you better not have any space before the select statement.
     * @return the output lines of the query
     */
    public List<String> quickSQL(String query) throws SQLException {
        return quickSQL(null, query, DEFAULT_TIMEOUT, true, true);
    }

    public List<String> quickSQL(String conName, String query) throws SQLException {
        return quickSQL(conName, query, DEFAULT_TIMEOUT, true, true);
    }

    public List<String> quickSQL(String conName, String query, boolean serveroutput) throws SQLException {
        return quickSQL(conName, query, DEFAULT_TIMEOUT, serveroutput, true);
    }

    public List<String> quickSQL(String conName, String query, long TIMEOUT) throws SQLException {
        return quickSQL(conName, query, TIMEOUT, true, true);
    }

    /**
     * Runs the query in a separate SQL*Plus process and returns its trimmed, non-empty output lines.<br>
     * Throws a SQLException when the output contains an error or the execution was aborted.
     *
     * @param conName
     * @param query
     * @param TIMEOUT timeout in milliseconds
     * @return Returns an empty list if query was null, otherwise the output lines after the marker
     * @throws SQLException
     */
    public List<String> quickSQL(String conName, String query, long TIMEOUT, boolean serveroutput, boolean logError) throws SQLException {
        // A null query returns a new empty list without starting a process.
        if (query == null) return new ArrayList<>();
        // The client works on the shared env and config but keeps its own process, output and
        // error, so concurrent quickSQL calls do not interfere with each other.
        SQLClient sqlClient = new SQLClient(env, conName, upgCfg, query, serveroutput,logError);
        Thread qSQL = new Thread(sqlClient, "quickSQL");
        // The client is registered before the thread starts, so stopAllSql can reach it while the
        // query runs. The finally block always removes it.
        sqlClients.add(sqlClient);
        try {
            qSQL.start();
            // With a positive timeout in milliseconds the caller waits at most that long.
            // Otherwise it blocks until the query thread ends.
            if (TIMEOUT > 0) {
                qSQL.join(TIMEOUT);
            } else {
                // No timeout given: wait until the query finishes
                qSQL.join();
            }
            // If the thread is still alive at this point, the timeout has expired. The message
            // used depends on logError and on whether the timeout was the default.
            if (qSQL.isAlive()) {
                if (logError) {
                    logger.warn(lang.entxt("SQLCLIENT.QUICKSQL.INTERRUPTED", TIMEOUT, query, conName),
                            lang.txt("SQLCLIENT.QUICKSQL.INTERRUPTED", TIMEOUT, query, conName));
                } else {
                    if (TIMEOUT == DEFAULT_TIMEOUT) {
                        logger.warn(lang.entxt("SC_QUICK_INTERRUPTED", query, conName),
                                lang.txt("SC_QUICK_INTERRUPTED", query, conName));
                    } else {
                        logger.info(lang.entxt("SQLCLIENT.QUICKSQL.INTERRUPTED_INFO", TIMEOUT, query, conName));
                    }
                }
            }
        } catch (InterruptedException e) {
            logger.warn(lang.entxt("SQLCLIENT.QUICKSQL.JOIN_INTERRUPTED", query, conName),
                    lang.txt("SQLCLIENT.QUICKSQL.JOIN_INTERRUPTED", query, conName));
            Thread.currentThread().interrupt();
        }  finally {
            // Destroying the process here also ends a run that timed out. If the process is still
            // alive, stopProcess records the aborting error on the client first.
            sqlClient.stopProcess();
            sqlClients.remove(sqlClient);
        }
        // A thread that is still alive after the process has been destroyed means the result would
        // be incomplete, so the call fails instead of returning partial rows.
        if (qSQL.isAlive()) {
            throw new SQLException(lang.entxt("SQLCLIENT.QUICKSQL.ABORTING"));
        }
        // The SQLException carries the client's message. When an output line matched
        // COMMON_ERRORS, it also carries that line's prefix and number, for example "ORA" and 942.
        // Otherwise these stay null and 0.
        if (!sqlClient.wasExecutionFine()) {
            throw new SQLException(sqlClient.getError(), sqlClient.errorPrefix, sqlClient.errorNumber);
        }
        return sqlClient.getResult();
    }

    /**
     * Before sending the sql command to SQL*Plus prompt it into the log.
     * It is good to <strong>ALWAYS</strong> call this method when executing a sql command to prompt the command for debugging/troubleshooting.<br>
     *
     * @param stdin
     * @param sqlCmd
     * @throws IOException
     */
    private void sendSqlCmdToSqlPlus(OutputStream stdin, String conName, String sqlCmd) throws IOException {
        logger.info(lang.entxt("ES_EXECUTING_SQL", sqlCmd, env.getOracleSid(), conName));
        stdin.write(sqlCmd.getBytes());
        stdin.flush();
    }

    /**
     * Execute a list of sql commands and return the result as a string.<br>
     *
     * @param sqlCommands
     * @param conName
     * @param fileName
     * @param isEchoOff
     * @return
     */
    public String doSqlCmds(List<String> sqlCommands, String conName,
                            String fileName, Boolean isEchoOff) {
        // Feedback follows the echo setting: echo off also turns feedback off.
        return doSqlCmds(sqlCommands, conName, fileName, isEchoOff, isEchoOff);
    }

    public String doSqlCmds(List<String> sqlCommands, String conName,
                            String fileName, Boolean isEchoOff, Boolean isFeedbackOff) {
        String oracleHome = env.getOracleHome(), oracleSid = env.getOracleSid();
        ExecuteProcess executeProcess = new ExecuteProcess(env, logger);

        String containerName = conName != null ? conName : lang.entxt("NONE");
        String fileNam = fileName != null ? fileName : lang.entxt("NONE");
        String startMsg = lang.entxt("ORACLE_HOME") + EQUAL_MSG + oracleHome
                + SPACE + lang.entxt("ORACLE_SID") + EQUAL_MSG + oracleSid
                + SPACE + SQL_COMMAND_MSG + EQUAL_MSG + (sqlCommands.size() > 0 ? sqlCommands.get(0) : lang.entxt("NONE"))
                + SPACE + CONTAINER_MSG + containerName
                + SPACE + lang.entxt("FILENAME") + EQUAL_MSG + fileNam
                + SPACE + lang.entxt("ECHO") + EQUAL_MSG + isEchoOff.toString();

        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("BEGIN") + startMsg);
        logger.info(lang.entxt("BEGIN") + SQL_START_SQLPLUS_MSG);

        Process process;
        String processMsg;
        try {
            // The silent or non-silent login variant of ExecuteProcess is chosen to match the echo
            // setting. A null process or a start error makes doSqlCmds return null.
            if (isEchoOff) {
                process = executeProcess.startSilentSqlProcessWithLogin(upgCfg, conName);
            } else {
                process = executeProcess.startNonSilentSqlProcessWithLogin(upgCfg, conName);
            }
            if (process == null) {
                logger.error(SQL_PROCESS_FAILEDEN, SQL_PROCESS_FAILEDLOC);
                return null;
            }

            processMsg = process.toString();
        } catch (IOException | AutoUpgException e) {
            logger.error(e.getMessage());
            return null;
        }

        logger.info(lang.entxt("END") + SQL_START_SQLPLUS_MSG + SPACE + processMsg);
        logger.info(lang.entxt("BEGIN") + SQL_EXECUTE_MSG);

        String sqlRetBuffer = executeSql(conName, process, sqlCommands, fileName, isEchoOff, isFeedbackOff);

        logger.info(lang.entxt("END") + SQL_EXECUTE_MSG);

        // Destroy the process
        logger.info(lang.entxt("BEGIN") + lang.entxt("EXIT_SQLPROC"));
        // The process is destroyed once executeSql has waited for SQL*Plus to exit and read all of
        // its output.
        process.destroy();
        logger.info(lang.entxt("END") + lang.entxt("EXIT_SQLPROC"));

        logger.info(lang.entxt("END") + startMsg);
        logger.info(lang.entxt("STOP"));
        return sqlRetBuffer;
    }

    public ExecutionEnv getEnv() {
        return env;
    }

    public void stopAllSql() {
        // Each running query's SQL*Plus process is destroyed. Their quickSQL calls then end with
        // the aborting SQLException.
        sqlClients.forEach(SQLClient::stopProcess);
    }

    /**
     * This is used by executeSql on the raw stdout text. sqlCommands is used only in the debug
     * log.
     */
    private String filterResult(StringBuffer buffer, String sqlCommands) {
        logger.debug(lang.entxt("SQLCLIENT.ORIGINAL_RESULT", sqlCommands, buffer.toString()));

        // Group 1 is everything up to and including the marker line, group 3 is the output after it
        final Pattern ignorePattern = Pattern.compile("(.*(" + NEW_LINE + ")?" + outputMarker + NEW_LINE + ")(.*)", Pattern.DOTALL);
        // There is no MULTILINE flag, so this login-failure check matches only when ORA-01017 is
        // at the very start of the buffer.
        final Pattern loginError = Pattern.compile("^ORA-(01017):");
        Matcher ignoreMatcher = ignorePattern.matcher(buffer);
        Matcher loginMatcher = loginError.matcher(buffer);

        // When the marker is missing or the login check matches, the whole raw output is returned,
        // so the caller still sees what SQL*Plus printed. Because the leading ".*" is greedy,
        // group 1 reaches the last marker followed by NEW_LINE, and an earlier copy of the marker
        // (such as the one echoed by a PROMPT when echo is on) is discarded with the login output.
        if (!ignoreMatcher.find() || loginMatcher.find()) {
            return buffer.toString();
        }

        String filteredOutput;
        String actualOutput;
        // Group 2 is only the optional newline before the marker, so group 3 holds what remains.
        filteredOutput = ignoreMatcher.group(1);
        actualOutput = ignoreMatcher.group(3);
        logger.debug(lang.entxt("SQLCLIENT.RESULT_FILTER", filteredOutput));
        logger.debug(lang.entxt("SQLCLIENT.RETURNED_RESULT", actualOutput));
        return actualOutput;
    }

    /**
     * This version works on SQLClient's trimmed, non-empty lines. Because of the trimming, a
     * marker line matches the anchored pattern exactly.
     */
    private List<String> filterResult(List<String> originalResult, String sqlCommands) {
        logger.debug(lang.entxt("SQLCLIENT.ORIGINAL_RESULT", sqlCommands, originalResult.toString()));
        // If present we take from the next element on to return, as we assume that what comes below is the actual output of the command
        final Pattern ignorePattern = Pattern.compile("^" + outputMarker + "$");
        // On a line-by-line basis, the anchors here apply to each single line.
        final Pattern loginError = Pattern.compile("^ORA-(01017):");
        int startIdx = 0;
        boolean matchFound = false;
        for (String line : originalResult) {
            // A login-failure line stops the scan before the marker can be found, so the full
            // output, including that error line, is returned for the error check in run.
            if (loginError.matcher(line).find()) break;
            // startIdx counts the lines read so far, so after the marker line it points to the
            // first line of real output. For example, for ["Connected.", marker, "42"] it ends at
            // 2 and the result is ["42"].
            startIdx++;
            logger.debug(lang.entxt("SQLCLIENT.RESULT_FILTER", line));
            if (ignorePattern.matcher(line).find()) {
                matchFound = true;
                break;
            }
        }
        // When no marker line is found, every line is kept unfiltered.
        if (!matchFound) return originalResult;
        // subList is a view backed by originalResult, not a copy.
        List<String> returnedOutput = originalResult.subList(startIdx, originalResult.size());
        logger.debug(lang.entxt("SQLCLIENT.RETURNED_RESULT", returnedOutput));
        return returnedOutput;

    }

    /**
     * Runs one query in its own SQL*Plus process on a thread that quickSQL starts. Its results and
     * error are read back only after that thread has been joined, or after stopProcess has run.
     */
    private class SQLClient implements Runnable {
        private final String conName;
        private final UpgradeConfig uc;
        private final ExecutionEnv env;
        private final String query;
        /**
         * This field is volatile because stopProcess may read it from the quickSQL caller's thread
         * or from stopAllSql while run is setting it.
         */
        private volatile Process process = null;
        private volatile Thread stdoutWinThread = null;
        /**
         * This becomes true only at the end of a run that recorded no error. A run that is cut
         * short leaves it false.
         */
        private boolean cleanExecution = false;
        private final List<String> result = new ArrayList<>();
        /**
         * It stays an empty list until run has filtered the output, so getResult never returns
         * null.
         */
        private List<String> filteredResult = Collections.emptyList();
        /**
         * This field is volatile because stopProcess may write it from another thread. A non-null
         * value at the end of run makes the execution count as failed.
         */
        private volatile String error = null;
        private String errorPrefix = null;
        private int errorNumber = 0;
        private final String conNameLog;
        private final boolean serveroutput, logError;

        SQLClient(ExecutionEnv env, String conName, UpgradeConfig uc, String query, boolean serveroutput, boolean logError) {
            this.env = env;
            this.uc = uc;
            this.query = query;
            this.serveroutput = serveroutput;
            this.logError = logError;
            // If executing against an execution environment that allows to query both ROOT and PDBs, then pass the parameter
            // Otherwise execute it without a `conName` parameter (set it to null)
            this.conName = env.getSelectDB() == ExecutionEnv.SelectDB.TARGET_CDB ? conName : (uc.isCdb()?conName:null);
            // The log name is the container only for a non-root container in a CDB. A null
            // container is checked as CDB$ROOT, so in that case, and for non-CDBs, the SID is
            // logged. The conName passed to the process is kept for the TARGET_CDB env or when the
            // config is a CDB, and is null otherwise.
            if (uc.isCdb() && !uc.isContainerRoot(conName != null ? conName : "CDB$ROOT")) {
                this.conNameLog = conName;
            } else {
                this.conNameLog = env.getOracleSid();
            }
        }

        @Override
        public void run() {
            ExecuteProcess sql = new ExecuteProcess(env, logger);
            // With serveroutput on this becomes "set echo off heading off pagesize 0 linesize 5000
            // feedback off verify off long 5000 serveroutput on;".
            String style = DEFAULT_STYLE + (serveroutput ? SERVEROUTPUT_ON : "") + ";";
            try {
                process = sql.startSilentSqlProcessWithLogin(uc, conName);
                PrintWriter pwStdin = new PrintWriter(process.getOutputStream());

                logger.debug(style);
                pwStdin.println(style);
                logger.debug("prompt " + outputMarker);
                pwStdin.println("prompt " + outputMarker);
                logger.info(lang.entxt("ES_EXECUTING_SQL", query, env.getOracleSid(), conName));
                pwStdin.println(query);
                // Closing stdin after the single query lets SQL*Plus reach end of input and exit,
                // which ends the readLine loop below.
                pwStdin.close();
                BufferedReader br;

                // On Windows, stdout is first drained completely by a reader thread and then
                // parsed from memory. Elsewhere it is parsed line by line straight from the
                // stream.
                if (Constants.IS_WINDOWS) {
                    // On Windows the whole stdout is read asynchronously into a buffer before parsing it
                    StringBuffer stdoutBuffer = new StringBuffer();
                    stdoutWinThread = ReadInputStream.asynchronousRead(process.getInputStream(), stdoutBuffer, null, logger);
                    stdoutWinThread.join();
                    br = new BufferedReader(new StringReader(stdoutBuffer.toString()));
                } else {
                    InputStream stdout = process.getInputStream();
                    br = new BufferedReader(new InputStreamReader(stdout));
                }

                logger.debug(lang.entxt("ES_READING_STDOUT"));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are trimmed and blank ones dropped, so the marker check and the error
                    // pattern see bare text and results carry no padding.
                    line = line.trim();
                    if (!line.equals("")) {
                        logger.debug("Reading line [" + line + "]");
                        result.add(line);
                    }
                }
                logger.debug(lang.entxt("ES_WAITING"));
                process.waitFor();
                br.close();
            } catch (IOException e) {
                // Any I/O failure while starting the process or reading from it records an error,
                // so the run is reported as failed.
                error = lang.entxt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
                if (logError) {
                    String msgeng = lang.entxt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
                    String msgloc = lang.txt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
                    logger.error(msgeng, e, msgloc);
                } else {
                    logger.info(lang.entxt("SQLCLIENT.IOEXCEPTION_INFO", conNameLog, query));
                }
            } catch (AutoUpgException e) {
                // Falls back to toString when the exception has no message, so error is never left
                // null here.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                if (logError) {
                    logger.error(e.getMessage());
                } else {
                    logger.info(e.getMessage());
                }
            } catch (InterruptedException e) {
                // An interruption is only logged and the thread's interrupt flag set again.
                // Whether the run counts as failed depends on stopProcess or on an error line in
                // the partial output.
                if (logError) {
                    String msgeng = lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
                    String msgloc = lang.txt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
                    logger.warn(msgeng, e, msgloc);
                } else {
                    logger.info(lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION_INFO", conNameLog, query));
                }
                Thread.currentThread().interrupt();
            } finally {
                // The process is destroyed on every exit path of the try block. If it is still
                // running at this point, stopProcess also records the aborting error.
                stopProcess();
            }

            // Filtering and the error scan run even after an exception, on whatever lines were
            // read before it.
            filteredResult = filterResult(result, query);
            for (String line : filteredResult) {
                Matcher matcher = COMMON_ERRORS.matcher(line);
                // Only the first line that matches COMMON_ERRORS is used, even when later lines
                // hold more errors.
                if (!matcher.find()) continue;
                if (logError) {
                    error = lang.entxt("SQLCLIENT.SQLEXCEPTION", query, oracle.upgrade.commons.helpers.Utilities.list2text(filteredResult), conNameLog);
                } else {
                    error = lang.entxt("SQLCLIENT.SQLEXCEPTION_NO_ORA", query, conNameLog, sanitizeError(line));
                }
                // For "ORA-01403: no data found" this gives the prefix "ORA" and the number 1403.
                // A "Warning:" line leaves the prefix null and the number 0.
                errorPrefix = matcher.group(3);
                errorNumber = matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0;
                logger.info(error);
                break;
            }
            // Any error set above (by an exception, by the abort in stopProcess or by a matched
            // error line) makes wasExecutionFine false.
            cleanExecution = error == null;
        }

        /**
         * This can be called more than once, since run's finally, quickSQL's finally and
         * stopAllSql may each call it. Only a process that is still alive causes the aborting
         * error to be recorded.
         */
        void stopProcess() {
            if (process != null) {
                if (process.isAlive()) {
                    error = lang.entxt("SQLCLIENT.QUICKSQL.ABORTING");
                }
                // destroy is called even on a process that has already exited.
                process.destroy();
            }
            // On Windows, the stdout reader thread is interrupted as well, so that the join on it
            // in run does not keep waiting.
            if (stdoutWinThread != null) {
                if (stdoutWinThread.isAlive()) {
                    stdoutWinThread.interrupt();
                }
            }
        }

        /**
         * This returns the filtered list set by run, or an empty list if run has not reached
         * filtering.
         */
        List<String> getResult() {
            return filteredResult;
        }

        boolean wasExecutionFine() {
            return cleanExecution;
        }

        public String getError() {
            return error;
        }

        /**
         * For "ORA-00942: table or view does not exist" this returns "[00942] table or view does
         * not exist". A line that does not fully match the pattern is returned as it is.
         */
        private String sanitizeError(String lineWithError) {
            Matcher m = COMMON_ERRORS.matcher(lineWithError);
            if (m.matches()) {
                return "[" + m.group(4) + "]" + m.group(5);
            }
            return lineWithError;
        }

}

    /**
     * This is the config the instance was built with, or, for execNoConfig, the minimal config
     * built from the SID and the pdbs list.
     */
    public UpgradeConfig getUpgCfg() {
        return upgCfg;
    }
}
