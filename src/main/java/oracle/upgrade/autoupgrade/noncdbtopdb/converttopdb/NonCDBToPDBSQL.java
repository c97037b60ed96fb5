package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3005;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

/**
 * NonCDBToPDBSQL:
 * This action executes the script $ORACLE_HOME/rdbms/admin/noncdb_to_pdb.sql in the destination CDB.
 * In summary this action does the follow steps:
 * -- Open the PDB destination in mode upgrade
 * -- Execute the script noncdb_to_pdb.sql
 */
public class NonCDBToPDBSQL extends AbstractNonCDBToPDB {
    private final String targetPdbName;

    /**
     * Delay in seconds between the checks of the progress of noncdb_to_pdb.sql
     */
    private final long threadDelay;

    /**
     * Path of the generated script
     */
    private final Path nonCdbScript;

    /**
     * Output log of script nonCdbScript
     */
    private final Path nonCdbLog;

    final private boolean useUpgradeMode;

    public NonCDBToPDBSQL(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        targetPdbName = nonCDBToPDBProperties.getTargetPdbName();

        // Progress of noncdb_to_pdb.sql is checked every 30s.
        this.threadDelay = 30;

        // The generated script, which spools its output into nonCdbLog.
        this.nonCdbScript = Paths.get(upgcfg.path(Directories.TEMP_DIR.name()),
                "noncdbtopdb_" + upgcfg.getDbName().toLowerCase() + "_" + targetPdbName + Constants.FileType.SQL);

        // The log for noncdb_to_pdb.sql
        this.nonCdbLog = Paths.get(upgcfg.path(nonCDBToPDBProperties.getBaseDir().name()),
                "noncdbtopdb_" + upgcfg.getDbName().toLowerCase() + "_" + targetPdbName + Constants.FileType.LOG);

        // The PDB is opened in upgrade mode before running noncdb_to_pdb.sql
        this.useUpgradeMode = true;
    }

    @Override
    public void action() throws AutoUpgException {

        updateMessageAndDetails(lang.txt("EXECUTING_NCDB_MSG"), lang.txt("EXECUTING_NCDB"));
        upgLogger.info(lang.entxt("EXECUTING_NCDB"));

        ScheduledExecutorService scheduledThreadPool = Executors.newSingleThreadScheduledExecutor();

        CheckProgressNonCDBToPDB progressNonCDBToPDB =
                new CheckProgressNonCDBToPDB(getExecuteSql(true), upgLogger, getJob().getJobId(), nonCdbLog, targetPdbName);

        try {
            scheduledThreadPool.scheduleWithFixedDelay(progressNonCDBToPDB, threadDelay, threadDelay, TimeUnit.SECONDS);

            upgLogger.info(lang.entxt("FINAL_PLUG_IN_PDB", targetPdbName));
            updateMessage(lang.txt("EXECUTING_NCDB_MSG", 0));

            execNonCDBScript();

            upgLogger.info(lang.entxt("FINAL_PLUG_IN_PDB_FINISHED", targetPdbName));
        } finally {
            scheduledThreadPool.shutdown();
        }
        updateDetails(lang.txt("END_NCDB"));
        upgLogger.info(lang.entxt("END_NCDB"));
    }

    /**
     * This methods does the following:
     * -- executes the script noncdb_to_pdb.sql in the destination container CDB
     *
     * @throws AutoUpgException any error raised by the execution of noncdb_to_pdb.sql in the destination container CDB
     */
    private void execNonCDBScript() throws AutoUpgException {
        // The script could have run already in a previous execution, in which case it is skipped.
        if (nonCdbToPdbAlreadyRun()) {
            upgLogger.info(lang.entxt("NONCDB_TO_PDB_ALREADY_RUN"), lang.txt("NONCDB_TO_PDB_ALREADY_RUN"));
            return;
        }

        boolean contentWritten = NonCDBToPDBHelper.createFileWithContent(nonCdbScript, getScriptContent(), upgLogger);

        if (contentWritten && Files.exists(nonCdbScript)) {
            // The following errors in the log are ignored:
            // "PDB altered with errors"
            // "ORA-65020"
            Pattern ignorePattern = Pattern.compile("(.*pdb\\s+altered\\s+with\\s+errors.*|^\\.?ORA-65020)",
                    Pattern.CASE_INSENSITIVE);

            execScript(nonCdbScript, nonCdbLog, ignorePattern, UPG3005::new, false);
        } else {
            throw new UPG3000();
        }
    }

    /**
     * Verifies if the script noncdb_to_pdb.sql was run already, by looking for a resolved NONCDB_TO_PDB plug-in violation
     *
     * @return true if the script noncdb_to_pdb.sql was already run
     * @throws AutoUpgException any error raised while querying the plug-in violations
     */
    private boolean nonCdbToPdbAlreadyRun() throws AutoUpgException {
        BiPredicate<PluginViolation, UpgradeConfig> predicate = (violation, uc)
                -> violation.hasCause(PluginViolation.PluginCause.NONCDB_TO_PDB) && violation.getStatus() == PluginViolation.Status.RESOLVED;
        return queryResultCount(predicate) > 0;
    }

    /**
     * Returns the content of the script ready to be executed.
     *
     * @return The content of the script in a string format.
     * @throws AutoUpgException throws in case of error
     */
    private String getScriptContent() throws AutoUpgException {
        DBStatus pdbStatus;
        try {
            final String currentStage = getNonCDBToPDBProperties().getStage().name();
            pdbStatus = Database.useTargetCDB(upgLogger, upgcfg, currentStage).getDbStatus(targetPdbName);
        } catch (AutoUpgException e) {
            throw new UPG3000(e);
        }

        boolean finalBounce = this.useUpgradeMode || isRAC;

        // load noncdb_to_pdb.sql
        String instanceAll = Utilities.getStageOrder(getJob(), Stage.POSTFIXUPS) == StageOrder.AFTER ? "instances=all" : "";
        String nonCDBScriptContentPreFormat = String.join(oracle.upgrade.commons.context.Constants.NEW_LINE,
                "spool %s",
                "alter session set container=\"%s\";",
                pdbStatus != DBStatus.MOUNTED ? "shutdown immediate" : "",
                this.useUpgradeMode ? "startup upgrade" : "startup",
                "start %s/rdbms/admin/noncdb_to_pdb.sql",
                finalBounce ? "shutdown immediate" : "",
                finalBounce ? "alter pluggable database "
                                + "\"%s\" open read write force " + instanceAll + ";"
                        : "",
                "spool off", ""
        );

        return String.format(nonCDBScriptContentPreFormat,
                this.nonCdbLog.toString(),
                this.targetPdbName,
                upgcfg.getTargetHome(),
                this.targetPdbName
        );
    }

    @Override
    public void stopNow() {
        for (Process p : getNonCDBToPDBProperties().getProcessList()) {
            if (p.isAlive()) {
                p.destroy();
            }
        }
    }
}
