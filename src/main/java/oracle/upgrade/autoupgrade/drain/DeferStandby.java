/*
 * Prepares a primary database's Data Guard setup for upgrade as one drain step: executeStep reads
 * dg_broker_start from the source database and then either disables the broker through DGMGRL or
 * defers each valid standby archive destination. After that it copies the two broker configuration
 * files into the target Oracle base home. Each private method opens its own ExecuteSql session on
 * the source, and both branches write the reverse commands to a file under the job's TEMP_DIR.
 * Parameter changes go first into the during- and after-upgrade PFILEs through updateUpgradePFiles and
 * only then to the running instance with ALTER SYSTEM, so those PFILEs must already exist. Every
 * failure logs the step's END and STOP markers and raises UPG1711.
 */
package oracle.upgrade.autoupgrade.drain;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1711;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/*
 * This workflow step takes care of DataGuard. If Data Guard broker is enabled,
 * it is disabled. Otherwise, the valid STANDBY archive destinations are
 * deferred, and the commands to enable them again are saved to a file.
 * After it has done the necessary actions, it copies the DG broker
 * configuration files from the source to the target Oracle base home, but
 * only if they exist in the source and not yet in the target.
 *
 * <b>Dependencies:</b> ExecuteSQL class, ExecuteProcess class, Language class
 *
 * <b>Rollback:</b> the deferred destinations are not restored automatically;
 * each will need to return to the healthy status using the commands saved
 * in a file in the temporary directory.
 *
 * @see ExecuteSql
 * @see ExecuteProcess
 * @see Language
 */
public class DeferStandby implements DrainStep {

    /**
     * Upgrade configuration
     */
    private final UpgradeConfig upgcfg;
    /**
     * Drain logger.
     */
    private final UpgLogger drainLogger;
    /**
     * Message localization encharged of retrieving the messages from the
     * (language) files.
     */
    private final Language lang = Language.getInstance();

    /**
     * Class constructor,
     *
     * @param upgcfg configuration for upgrade pojo
     * @param drainLogger a valid drain logger
     */
    DeferStandby(UpgradeConfig upgcfg, UpgLogger drainLogger) {
        // Every SQL session, DGMGRL call and file path below is derived from upgcfg, for example
        // the source home, database name and SID.
        this.upgcfg = upgcfg;
        this.drainLogger = drainLogger;
    }

    /**
     * Main workflow step logic.
     *
     *
     * @throws AutoUpgException
     */
    @Override
    public void executeStep() throws AutoUpgException {
        // START and STOP bracket the whole step. The failure paths in the private methods log END
        // and STOP themselves before throwing, so the log closes the step whether it ends here or
        // in an error.
        drainLogger.info(lang.entxt("START"));
        // Calling Defer Logging or Disable DG Broker if enabled
        drainLogger.info(lang.entxt("BEGIN")+lang.entxt("DEFER_STANDBY"));
        // The broker test picks exactly one path: with the broker on, the broker configuration is
        // handled and the archive destinations are left alone; otherwise each valid standby
        // destination is deferred directly. If the parameter can't be read, isBrokerEnabled throws
        // and neither path runs.
        if (isBrokerEnabled()) {
            disableDGBroker();
        } else {
            deferLogging();
        }
        // Calling copyBrokerConfigs to copy DG Broker config files, if they exists.
        copyBrokerConfigs();
        // Reached only when the broker or destination handling and both broker file copies
        // finished without throwing.
        drainLogger.info(lang.entxt("END")+lang.entxt("DEFER_STANDBY"));
        drainLogger.info(lang.entxt("STOP"));
    }

 
     /**
     * Method to determine if DG Broker is enabled / disabled.
     *
     * @return true if DG Broker is enabled, false if not
     */
    private boolean isBrokerEnabled() throws AutoUpgException {
        // The parameter must be read from the source instance, the one being upgraded, so the
        // session is opened against the source.
        ExecuteSql sql = ExecuteSql.execFromSource(drainLogger, this.upgcfg);
        ExecutionEnv env = sql.getEnv();
        ExecuteProcess executeProcess = new ExecuteProcess(env, drainLogger);
        try {
            // dg_broker_start holds a single boolean value, so only the first returned row is
            // examined.
            String sqlQueryBroker = "select value from v$parameter2 where name='dg_broker_start';";
            List<String> resultsBroker = sql.quickSQL(sqlQueryBroker);
            // A missing row is treated as an error, not as "broker off". The UPG1711 raised here
            // is caught by the generic handler below and rewrapped.
            if (resultsBroker == null || resultsBroker.isEmpty()) {
                throw new UPG1711();
            } else {
                // The match is a case-insensitive substring test: "TRUE" or "true" gives true, and
                // "FALSE" gives false. The ENGLISH locale keeps upper-casing independent of the
                // JVM default locale.
                return resultsBroker.get(0).toUpperCase(
                        Locale.ENGLISH).indexOf("TRUE") != -1;
            }
        } catch (Exception e) {
            // If an exception is caught here, we will not disable the DG Broker.
            // We need to stop in this case.
            String msgeng = lang.entxt("DG_BROKER_PARAM_ERROR", e.getMessage());
            // Any failure, including the empty result above, is logged with its message in English
            // and in the local language. It is then rethrown as UPG1711, so the caller never goes
            // on without a known broker state.
            String msgloc = lang.txt("DG_BROKER_PARAM_ERROR", e.getMessage());
            drainLogger.error(msgeng, e, msgloc);
            drainLogger.info(lang.entxt("END")+lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new UPG1711(e);
        }
    }

    /**
     * We need to disable DG broker to upgrade Primary database.
     *
     * First, check it there is a valid broker configuration. If there is not
     * any, we are in a false positive somehow.
     *
     * Depending on the source version, either these DGMGRL commands are used
     * to disable the DG Broker:
     *
     * DISABLE FAST_START FAILOVER;
     * DISABLE CONFIGURATION;
     *
     * after which the DG_BROKER_START parameter is set to FALSE in the
     * during and after upgrade PFILEs and in the source database, or this
     * DGMGRL command is used:
     *
     * edit database <sourcedb> set state=transport-off;
     *
     * We save the commands to reestablish the DG Broker after the upgrade
     * in a file in the temporary folder.
     *
     * @throws AutoUpgException
     * @see ExecuteSql
     * @see ExecuteProcess
     */
    private void disableDGBroker() throws AutoUpgException {

        // The environment of this source session also supplies the Oracle home used below to
        // locate dgmgrl.
        ExecuteSql sql = ExecuteSql.execFromSource(drainLogger, this.upgcfg);
        ExecutionEnv env = sql.getEnv();
        ExecuteProcess executeProcess = new ExecuteProcess(env, drainLogger);

        drainLogger.info(
                lang.entxt("DEFER_STANDBY_DISABLE_DG_BROKER"),
                lang.txt("DEFER_STANDBY_DISABLE_DG_BROKER"));
        try {
            // Confirms that a broker configuration actually exists before DGMGRL is run. A count
            // of 0 means the parameter reported the broker on but no configuration is defined.
            String sqlQueryBroker = "select count(1) from v$dataguard_config;";
            List<String> resultsBroker = sql.quickSQL(sqlQueryBroker);
            // An empty result or a zero count raises UPG1711 before any DGMGRL command runs. The
            // first row is parsed as an integer: for example "2" passes and "0" stops the step.
            if (resultsBroker == null || resultsBroker.isEmpty()
                    || Integer.parseInt(resultsBroker.get(0)) == 0) {
                throw new UPG1711();
            }
        } catch (AutoUpgException | SQLException e) {
            // If an exception is caught here, we will not disable the DG Broker.
            // We need to stop in this case.
            String msgeng = lang.entxt("DG_BROKER_CONFIG_NOT_FOUND", e.getMessage());
            String msgloc = lang.txt("DG_BROKER_CONFIG_NOT_FOUND", e.getMessage());
            drainLogger.error(msgeng, e, msgloc);
            drainLogger.info(
                    lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new UPG1711(e, msgeng);
        }

        // dgmgrl is taken from the source Oracle home's bin directory, for example
        // <home>/bin/dgmgrl, and not looked up on PATH.
        String oracleBin = env.getOracleHome()
                + Constants.FILE_SEP + "bin";
        String dgmgrl = oracleBin + Constants.FILE_SEP + "dgmgrl";
        // The "/" argument makes DGMGRL connect with operating system authentication, so no
        // password appears in the command.
        List<String> runCommands = Arrays.asList(dgmgrl, "/");
        List<String> commands;
        // The same comparison is repeated after DGMGRL succeeds. It decides between disabling
        // fast-start failover and then the whole configuration, or only switching off this
        // database's redo transport, which is named by getDbName.
        if (Utilities.cmpVersions(
                Version.V12101, upgcfg.getSourceVersion()) >= 0) {
            commands = Arrays.asList("DISABLE FAST_START FAILOVER",
                    "DISABLE CONFIGURATION");
        } else {
            commands = Arrays.asList(
                    "EDIT DATABASE " + this.upgcfg.getDbName()
                    + " SET STATE=TRANSPORT-OFF");
        }
        // The command list is fed to one DGMGRL session in list order. The outcome comes back as a
        // ProcessResult rather than as an exception.
        ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(
                runCommands, commands, null, true);

        // Both checks must pass. A process that ran but printed an ORA error still counts as a
        // failure and stops the step.
        if (pResult.wasSuccessful() && !pResult.hasOraError()) {
            try {
                // Creating the file, for Windows or Linux, with correct DGMGRL commands
                // to reactivate DG Broker after Upgrade process
                String fileContent;
                if (Utilities.cmpVersions(
                        Version.V12101, upgcfg.getSourceVersion()) >= 0) {
                    // The PFILEs are updated before the live change, so a missing or unwritable
                    // PFILE stops the step before the running instance is altered.
                    updateUpgradePFiles("DG_BROKER_START", "FALSE");
                    // scope=both changes the running instance and its spfile together.
                    String sqlQueryDisableDG = "ALTER SYSTEM SET DG_BROKER_START=FALSE scope=both;";
                    sql.quickSQL(sqlQueryDisableDG);
                    // The reactivation text comes from the language file with the database name
                    // filled in. In the other branch, the exact TRANSPORT-ON command is passed in
                    // for the message to embed.
                    fileContent = lang.txt("DB_ENABLE_DGBROKER", upgcfg.getDbName());
                } else {
                    fileContent = lang.txt("DB_ENABLE_DGBROKER_DGMGRL",
                            upgcfg.getDbName(), "EDIT DATABASE " + upgcfg.getDbName()
                                    + " SET STATE=TRANSPORT-ON;");
                }
                // There is one file per SID in the job's TEMP_DIR; for example SID orcl gives
                // dg_broker_disable_orcl. Files.write creates or truncates it, so a rerun replaces
                // the earlier content.
                Path disableDGBrokerFile = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()), "dg_broker_disable_" + this.upgcfg.getSID());
                drainLogger.info(
                        lang.entxt("DGBROKERFILE_CREATION_DETAIL", disableDGBrokerFile),
                        lang.txt("DGBROKERFILE_CREATION_DETAIL", disableDGBrokerFile));
                Files.write(disableDGBrokerFile, fileContent.getBytes());
            } catch (Exception e) {
                // If any exception, stop the job.
                String msgeng = lang.entxt("DG_BROKER_DISABLE_ERROR", e.getMessage());
                // These errors arise after DGMGRL has already run, so the broker changes made
                // above are not undone when the step stops here.
                String msgloc = lang.txt("DG_BROKER_DISABLE_ERROR", e.getMessage());
                drainLogger.error(msgeng, msgloc);
                drainLogger.info(
                        lang.entxt("END")
                        + lang.entxt("DEFER_STANDBY"));
                drainLogger.info(lang.entxt("STOP"));
                throw new UPG1711(e);
            }
        } else {
            // The English and localized messages each carry DGMGRL's own logged output, so the
            // cause shows in the log.
            String msgeng = lang.entxt("DG_BROKER_DISABLE_ERROR", pResult.getLoggedOutput());
            String msgloc = lang.txt("DG_BROKER_DISABLE_ERROR", pResult.getLoggedLocalOutput());
            drainLogger.error(msgeng, msgloc);
            drainLogger.info(lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new UPG1711();
        }
    }
    
    /**
     * Defers the redo transport to the standby destinations.
     *
     * <p>
     * <b>What it does (in pseudocode):</b>
     * </p>
     *
     * <pre>
     *  Execute SQL to retrieve the VALID STANDBY archive destinations
     *   For each destination defer it and add the command required to enable it
     *   again. Then save it in a file to the job temporary directory
     * </pre>
     *
     * @throws AutoUpgException
     * @see ExecuteSql
     */
    private void deferLogging() throws AutoUpgException {

        ExecuteSql sql = ExecuteSql.execFromSource(drainLogger, this.upgcfg);
        ExecutionEnv env = sql.getEnv();
        ExecuteProcess executeProcess = new ExecuteProcess(env, drainLogger);
        drainLogger.info(
                lang.entxt("DEFER_STANDBY_DEFER_REDO"),
                lang.txt("DEFER_STANDBY_DEFER_REDO"));
        try {
            // Only destinations that are VALID and have a STANDBY target are touched. Each
            // returned row is a destination name such as LOG_ARCHIVE_DEST_2.
            String sqlQueryDest = "select DEST_NAME from v$archive_dest where status = 'VALID' and target = 'STANDBY';";
            List<String> resultsDest = sql.quickSQL(sqlQueryDest);
            // If no rows match, nothing is deferred, no parameter is changed and no file is
            // written.
            if (resultsDest != null && !resultsDest.isEmpty()) {
                List<String> deferList = new ArrayList<>();
                // The first line of the saved file is a localized header naming the database, and
                // the enable commands follow it. Because of this header the list is never empty,
                // so the file is written whenever the query returned rows, even if none matched
                // the name test below.
                deferList.add(lang.txt("DB_ENABLE_LOGGING", this.upgcfg.getDbName()));
                for (String result : resultsDest) {
                    // Rows whose name doesn't contain LOG_ARCHIVE_DEST_ are skipped without error.
                    if (result.indexOf("LOG_ARCHIVE_DEST_") != -1) {
                        // The destination name becomes its state parameter: LOG_ARCHIVE_DEST_2
                        // becomes LOG_ARCHIVE_DEST_STATE_2. The pattern has no regex
                        // metacharacters, so replaceAll acts as a plain substitution.
                        String dest = result.replaceAll("LOG_ARCHIVE_DEST_",
                                "LOG_ARCHIVE_DEST_STATE_");
                        // As in the broker branch, the PFILEs get the deferred state first, and
                        // then ALTER SYSTEM changes the running instance and its spfile.
                        updateUpgradePFiles(dest, "defer");
                        String sqlQueryDefer = "alter system set " + dest + "=defer scope=both;";
                        sql.quickSQL(sqlQueryDefer);
                        // Each deferred destination adds its matching enable statement, so the
                        // file lists exactly the destinations changed by this run, in query order.
                        deferList.add("alter system set " + dest + "=enable scope=both;");
                    }
                }
                if (deferList != null && !deferList.isEmpty()) {
                    // creating the file, for Windows or Linux, with the alter system commands
                    // to enable the destinations that were deferred
                    Path deferListFile = Paths.get(upgcfg.path(
                            Directories.TEMP_DIR.name()),
                            "defer_logging_list_" + this.upgcfg.getSID());
                    drainLogger.info(
                            lang.entxt("DEFERFILE_CREATION_DETAIL", deferListFile),
                            lang.txt("DEFERFILE_CREATION_DETAIL", deferListFile));
                    // The list is written only after the loop, so if a later destination fails,
                    // the destinations already deferred stay deferred and no list is saved.
                    // Files.write writes each entry as a UTF-8 line.
                    Files.write(deferListFile, deferList);
                }
            }
        } catch (Exception e) {
            // If any exception, stop the job.
            String msgeng = lang.entxt("DEFER_LOGGING_ERROR", e.getMessage());
            // Any failure, including a UPG1711 raised by updateUpgradePFiles, is wrapped in a new UPG1711
            // after the step's END and STOP markers are logged.
            String msgloc = lang.txt("DEFER_LOGGING_ERROR", e.getMessage());
            drainLogger.error(msgeng, msgloc);
            drainLogger.info(
                    lang.entxt("END")
                    + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new UPG1711(e);
        }
    }
    
    /**
     * Method to set a parameter in the during and after upgrade PFILEs.
     * 
     * @param parameterName The parameter name that we need to update in the file
     * @param parameterValue The parameter value that we need to update in the file
     * @throws AutoUpgException 
     */
    private void updateUpgradePFiles(String parameterName, String parameterValue) throws AutoUpgException {
        // Both PFiles, duringUpg and afterUpg, should be updated.
        String duringUpgPFile = upgcfg.path(Directories.TEMP_DIR.name())
                + Constants.FILE_SEP
                + PFileScope.DURING_UPGRADE.getFileNamePrefix()
                + upgcfg.getSID() + ".ora";
        // Both paths follow the pattern TEMP_DIR/<scope prefix><SID>.ora and differ only in the
        // PFileScope prefix.
        String afterUpgPFile = upgcfg.path(Directories.TEMP_DIR.name())
                + Constants.FILE_SEP
                + PFileScope.AFTER_UPGRADE.getFileNamePrefix()
                + upgcfg.getSID() + ".ora";
        // Both files should exist if this actions was being executed
        if (!Files.exists(Paths.get(duringUpgPFile))
                || !Files.exists(Paths.get(afterUpgPFile))) {
            // If either PFILE is missing, neither is edited and the step stops.
            String msgeng = lang.entxt("SPFILE_NOT_FOUND");
            String msgloc = lang.txt("SPFILE_NOT_FOUND");
            drainLogger.error(msgeng, msgloc);
            drainLogger.info(
                    lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new UPG1711();
        }
        File fDuringUpgPFile = new File(duringUpgPFile);
        File fAfterUpgPFile = new File(afterUpgPFile);
        PFileManager pfDuringUpgPFile = PFileManager.newInstance(fDuringUpgPFile, drainLogger, upgcfg.getInstanceName());
        PFileManager pfAfterUpgPFile = PFileManager.newInstance(fAfterUpgPFile, drainLogger, upgcfg.getInstanceName());
        List<Exception> pfileException = new ArrayList<>();
        try {
            // The update runs first, and the parameter is appended only when updateParameterValue
            // returns false, so an existing entry is changed in place rather than duplicated. The
            // during-upgrade file is edited before the after-upgrade file; if the second edit
            // fails, the first keeps its change.
            if (!pfDuringUpgPFile.updateParameterValue(parameterName, parameterValue)) {
                pfDuringUpgPFile.addParameterToPFile(parameterName, parameterValue);
            }
            if (!pfAfterUpgPFile.updateParameterValue(parameterName, parameterValue)) {
                pfAfterUpgPFile.addParameterToPFile(parameterName, parameterValue);
            }
        } catch (Exception e) {
            // If any exception, we need to stop the job.
            String msgeng = lang.entxt("UPDATE_SPFILE_ERROR", parameterName, parameterValue);
            // The message names the parameter and value that could not be written, and the
            // original exception becomes the cause of UPG1711.
            String msgloc = lang.txt("UPDATE_SPFILE_ERROR", parameterName, parameterValue);
            drainLogger.error(msgeng, msgloc);
            drainLogger.info(
                    lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new UPG1711(e);
        }
    }
    
    /**
     * Method to copy the DG Broker configuration files to the target Oracle base home.
     *
     * @throws AutoUpgException
     */
    private void copyBrokerConfigs() throws AutoUpgException {
        // The two broker files are handled in this fixed order. A failure on the first stops the
        // step before the second is tried.
        copyBrokerConfig("dg_broker_config_file1");
        copyBrokerConfig("dg_broker_config_file2");
        
    }
    
    /**
     * Method to copy a DG Broker configuration file to the target Oracle base home.
     *
     * @param file dg_broker_config_file1 or dg_broker_config_file2
     * @throws AutoUpgException
     */
    private void copyBrokerConfig(String file) throws AutoUpgException {

        ExecuteSql sql = ExecuteSql.execFromSource(drainLogger, this.upgcfg);
        ExecutionEnv env = sql.getEnv();
        ExecuteProcess executeProcess = new ExecuteProcess(env, drainLogger);
        try {
            // The parameter name is concatenated into the query; only the two fixed names passed
            // by copyBrokerConfigs reach this method.
            String sqlQueryBroker = "select value from v$parameter2 where name='" + file + "';";
            List<String> resultsBrokerConfig = sql.quickSQL(sqlQueryBroker);
            // Logs the raw result list and its size, with 0 for a null result, as a record of what
            // the query returned.
            drainLogger.info(resultsBrokerConfig + "|"
                    + (resultsBrokerConfig == null ? 0 : resultsBrokerConfig.size()));
            // When the parameter yields no row, the method returns without copying and without
            // failing.
            if (resultsBrokerConfig == null || resultsBrokerConfig.isEmpty()) {
                return;
            }
            String brokerConfig = resultsBrokerConfig.get(0);
            String dir;
            // Broker files are looked up under the database directory on Windows and the dbs
            // directory elsewhere, below each Oracle base home.
            if (Constants.IS_WINDOWS) {
                dir = "database";
            } else {
                dir = "dbs";
            }
            // Only the file name of the parameter value is kept. For example,
            // /u01/app/oracle/dbs/dr1orcl.dat gives dr1orcl.dat, which is then looked up under
            // both base homes.
            Path paramBrokerConfig = Paths.get(brokerConfig);
            Path sourceBrokerConfig = Paths.get(
                    upgcfg.getSourceOrabaseHome(),
                    dir,
                    paramBrokerConfig.getFileName().toString());
            Path targetBrokerConfig = Paths.get(
                    upgcfg.getTargetOrabaseHome(),
                    dir,
                    paramBrokerConfig.getFileName().toString());
            // The copy happens only when the configured file exists, is the same file as the one
            // under the source base home, and no target copy exists yet. So a broker file kept
            // outside the source base home is left alone, and an existing target file is never
            // overwritten. isSameFile comes last, so it runs only after both paths are known to
            // exist.
            if (Files.exists(paramBrokerConfig)
                    && Files.exists(sourceBrokerConfig)
                    && !Files.exists(targetBrokerConfig)
                    && Files.isSameFile(paramBrokerConfig, sourceBrokerConfig)) {
                drainLogger.info(
                        lang.entxt("DG_BROKER_CONFIG_DETAIL", paramBrokerConfig, targetBrokerConfig),
                        lang.txt("DG_BROKER_CONFIG_DETAIL", paramBrokerConfig, targetBrokerConfig));
                // Without REPLACE_EXISTING the copy throws if the target appears after the check.
                // COPY_ATTRIBUTES carries timestamps and permissions over where the file system
                // supports it.
                Files.copy(paramBrokerConfig, targetBrokerConfig, StandardCopyOption.COPY_ATTRIBUTES);
            }
        } catch (Exception e) {
            // Any error here, including a failed copy, stops the whole step even though the broker
            // or destinations were already handled in executeStep.
            String msgeng = lang.entxt("DG_BROKER_CONFIG_ERROR", e.getMessage());
            String msgloc = lang.txt("DG_BROKER_CONFIG_ERROR", e.getMessage());
            drainLogger.error(msgeng, e, msgloc);
            drainLogger.info(
                    lang.entxt("END") + lang.entxt("DEFER_STANDBY"));
            drainLogger.info(lang.entxt("STOP"));
            throw new UPG1711(e);
        }
    }
    
    /**
     * Message to print when we enter to execute this step.
     *
     * @return the string to log as a new step into the job
     */
    @Override
    public String getMessage() {
        // Returns the localized title that the drain shows when it enters this step.
        return lang.txt("DEFER_STANDBY");
    }
}
