/*
 * Re-enables Data Guard redo transport for a job's source database after a restore, driven by
 * marker files in the job's temp directory. If a defer list for the SID exists, each "alter
 * system" line in it is replayed through SQL on the source home and the file is deleted. If a
 * broker-disable marker exists, dgmgrl from the source Oracle home re-enables the configuration or
 * the database's transport. In one branch of the version check, DG_BROKER_START is also set back
 * to TRUE. Each marker file is deleted only after its part succeeds, and failures are raised as
 * UPG2002.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG2002;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class RestoreDG extends BackBone implements RestoreStep {

    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * These fields are set only by the SQL failure branch of the defer-list replay; the other
     * branches use local variables with the same names.
     */
    private String msgeng = null;
    private String msgloc = null;

    public RestoreDG(int jobId, UpgradeConfig uc, UpgLogger logger) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() throws AutoUpgException {
        logger.info(lang.entxt("RESTORE_DG", getJob().getJobId()),
                lang.txt("RESTORE_DG", getJob().getJobId()));

        // The SQL executor, its environment and the process runner all work against the source
        // home.
        final ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        final ExecutionEnv env = sql.getEnv();
        final ExecuteProcess executeProcess = new ExecuteProcess(env, logger);

        // resume log shipping for the data guard standbys
        final Path deferListFile = Paths.get(uc.path(Directories.TEMP_DIR.name()),
                "defer_logging_list_" + uc.getSID());
        // If the file is missing or unreadable, there is nothing to replay and the step moves on
        // to the broker marker.
        if (Files.exists(deferListFile) && Files.isReadable(deferListFile)) {
            String currentLine;
            // The file is read as UTF-8 and is deleted only after every line has run, so a read or
            // SQL failure leaves it in place.
            try (BufferedReader reader = Files.newBufferedReader(deferListFile, Charset.forName("UTF-8"))) {
                while ((currentLine = reader.readLine()) != null) {
                    if (currentLine.startsWith("alter system")) {
                        // Lines not starting with "alter system" are ignored. The " scope=both"
                        // text is cut out, so "alter system set X=Y scope=both" runs as "alter
                        // system set X=Y".
                        sql.quickSQL(currentLine.replace(" scope=both", ""));
                    }
                }
                // Delete File after finished
                Files.delete(deferListFile);
            } catch (IOException e) {
                final String msgeng = lang.entxt("IOEXCEPTION_ERROR")
                        + " " + deferListFile + " " + e.getMessage();
                final String msgloc = lang.txt("IOEXCEPTION_ERROR")
                        + " " + deferListFile;
                logger.error(msgeng, e, msgloc);
                // Read failures and SQL failures both end the step with UPG2002 wrapping the
                // cause.
                throw new UPG2002(e);
            } catch (SQLException e) {
                msgeng = lang.entxt("REST_PHASE_ENABLE_REDO_ERR");
                msgloc = lang.txt("REST_PHASE_ENABLE_REDO_ERR");
                logger.error(msgeng, msgloc);
                throw new UPG2002(e);
            }
        }

        final Path disableDGBrokerFile = Paths.get(uc.path(Directories.TEMP_DIR.name()),
                "dg_broker_disable_" + uc.getSID());
        if (Files.exists(disableDGBrokerFile) && Files.isReadable(disableDGBrokerFile)) {
            // dgmgrl is taken from the bin directory of the source environment's Oracle home and
            // started with "/" as its connect argument.
            final String oracleBin = env.getOracleHome() + Constants.FILE_SEP + "bin";
            final String dgmgrl = oracleBin + Constants.FILE_SEP + "dgmgrl";
            final List<String> runCommands = Arrays.asList(
                    dgmgrl,
                    "/"
            );
            final List<String> commands;
            // The comparison against Version.V12101 picks the command. ENABLE CONFIGURATION is
            // used when cmpVersions returns zero or more; otherwise EDIT DATABASE sets
            // STATE=TRANSPORT-ON for the database name.
            if (Utilities.cmpVersions(Version.V12101, uc.getSourceVersion()) >= 0) {
                commands = Arrays.asList(
                        "ENABLE CONFIGURATION"
                );
            } else {
                commands = Arrays.asList(
                        "EDIT DATABASE " + uc.getDbName() + " SET STATE=TRANSPORT-ON"
                );
            }
            final ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommands, commands, null, true);
            // A failed process run or ORA error text in the output counts as failure. The logged
            // output goes into the message and the marker file is kept.
            if (!pResult.wasSuccessful() || pResult.hasOraError()) {
                final String msgeng = lang.entxt("DG_BROKER_ENABLE_ERROR", pResult.getLoggedOutput());
                final String msgloc = lang.txt("DG_BROKER_ENABLE_ERROR", pResult.getLoggedLocalOutput());
                logger.error(msgeng, msgloc);
                throw new UPG2002();
            }
            try {
                // The same version test decides whether DG_BROKER_START is set to TRUE; in the
                // other branch only the marker file is deleted.
                if (Utilities.cmpVersions(Version.V12101, uc.getSourceVersion()) >= 0) {
                    final String sqlQueryEnableDG = "ALTER SYSTEM SET DG_BROKER_START=TRUE scope=both;";
                    sql.quickSQL(sqlQueryEnableDG);
                }
                // Delete File after finished
                Files.delete(disableDGBrokerFile);
            } catch (Exception e) {
                final String msgeng = lang.entxt("DG_BROKER_ENABLE_ERROR", e.getMessage());
                final String msgloc = lang.txt("DG_BROKER_ENABLE_ERROR", e.getMessage());
                logger.error(msgeng, msgloc);
                throw new UPG2002(e);
            }
        }

        logger.info(lang.entxt("RESTORE_DG_DONE", getJob().getJobId()),
                lang.txt("RESTORE_DG_DONE", getJob().getJobId()));
    }
}
