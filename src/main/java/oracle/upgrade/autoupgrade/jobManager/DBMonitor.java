package oracle.upgrade.autoupgrade.jobManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class DBMonitor {
    private final Language lang = Language.getInstance();
    private final Job job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private static final List<Stage> stagesToIgnore = Arrays.asList(Stage.SETUP, Stage.PREUPGRADE, Stage.GRP, Stage.DRAIN, Stage.NONCDBTOPDB);
    private static final float RECOVERY_REPORT_THRESHOLD = 0.90f; //90% of the recovery-space
    private final boolean isRecoveryMonitorEnabled;
    private boolean isRecoveryFlagged = false;
    private String oldRecoveryDetailMsg = "";

    public DBMonitor(Job job, UpgradeConfig uc, DeployMode depMode, UpgLogger logger) {
        this.job = job;
        this.uc = uc;
        this.logger = logger;

        ExecuteSql sql;

        if (!depMode.isUpgradeOrPostFixups()) {
            sql = ExecuteSql.execFromSource(logger, uc);
        } else {
            sql = ExecuteSql.execFromTarget(logger, uc);
        }

        if (job.getStage() != Stage.NONCDBTOPDB) {
            // The monitor only runs for databases in ARCHIVELOG mode
            String queryResult = sql.simpleQueryNoError("SELECT LOG_MODE from sys.v$database;");
            this.isRecoveryMonitorEnabled = queryResult != null && queryResult.trim().equalsIgnoreCase("ARCHIVELOG");
        } else {
            this.isRecoveryMonitorEnabled = false;
        }
    }

    /**
     * Runs the individual monitors.
     * More monitors can be added here.
     */
    public void runDBMonitors() {
        recovery_info_check();
    }

    /**
     * Checks recovery space and reports it on the job if it is over 90% full
     */
    private void recovery_info_check() {
        // is recovery monitor enabled?
        if (!isRecoveryMonitorEnabled) {
            return;
        }

        // Ignore recovery space consumption and disk-space check if the stage is present in this list
        if (stagesToIgnore.contains(job.getStage())) {
            return;
        }

        // get recovery space info
        ExecutionEnv.SelectDB selectDB;

        // To find if the database is source or target
        if (Utilities.getStageOrder(this.job, Stage.DBUPGRADE) == StageOrder.BEFORE) {
            selectDB = ExecutionEnv.SelectDB.SOURCE;
        } else {
            selectDB = ExecutionEnv.SelectDB.TARGET;
        }

        String info = flashbackSpaceInfo(this.uc, selectDB);

        // if there are no data available -> return
        if (info == null) {
            return;
        }

        // split information
        String[] part = info.split("#");// should have two items, space-limit and space-used.

        if (part.length != 2) {
            return;
        }

        // analyze data
        analyzeData(part[0], part[1]);
    }

    /**
     * Fetches the recovery space limit and used space as "limit#used".
     *
     * @param uc       the upgrade configuration
     * @param selectDB the database to query
     * @return the space information, or null if it could not be read
     */
    private String flashbackSpaceInfo(UpgradeConfig uc, ExecutionEnv.SelectDB selectDB) {
        try {
            return oracle.upgrade.commons.helpers.Utilities.getFlashbackSpaceInfo(uc, this.logger, selectDB);
        } catch (SQLException | UpgException ignored) {
            return null;
        }
    }

    /**
     * Analyzes the recovery space values; if usage is above the threshold
     * a warning is logged and set on the job, and cleared again once usage drops.
     *
     * @param spaceLimit recovery space limit
     * @param spaceUsed  recovery space used
     */
    private void analyzeData(String spaceLimit, String spaceUsed) {

        try {
            double space_limit = Double.parseDouble(spaceLimit);
            double space_used = Double.parseDouble(spaceUsed);

            // Fraction of the recovery space in use
            double current_usage = recoveryDiskSpaceUsedFraction(space_used, space_limit);

            // Checks if current usage above threshold percentage, if yes report this situation
            if (current_usage > RECOVERY_REPORT_THRESHOLD) {
                this.isRecoveryFlagged = true;
                this.oldRecoveryDetailMsg = lang.txt("DBMONITOR_RECOVERY_SPACE_LOW", this.job.getJobId(),
                        this.job.getDbname(), space_limit, space_used);
                this.logger.warn(lang.entxt("DBMONITOR_RECOVERY_SPACE_LOW", this.job.getJobId(),
                                this.job.getDbname(), space_limit, space_used),
                        this.oldRecoveryDetailMsg);

                this.job.setMessage(lang.txt("DBMONITOR_RECOVERY_SPACE_LOW_MSG"));
                this.job.setDetails(this.oldRecoveryDetailMsg);
            } else {

                // If space got freed up and earlier we flagged it
                if (this.isRecoveryFlagged) {
                    // Inform report that this is resolved
                    // change status
                    this.isRecoveryFlagged = false;

                    // Only clear message and details if they are still the ones set here
                    if (this.job.getMessage().equals(lang.txt("DBMONITOR_RECOVERY_SPACE_LOW_MSG"))) {

                        this.job.setMessage("");
                    }

                    if (this.job.getDetails().equals(this.oldRecoveryDetailMsg)) {
                        this.job.setDetails("");
                    }

                }
            }
        } catch (Exception x) {
            this.logger.warn(lang.entxt("UNEXPECTED_IGNORABLE_ERR"), x);
        }
    }

    /**
     * Computes the fraction of the recovery space limit that is used.
     *
     * @param space_used  recovery space used
     * @param space_limit recovery space limit
     * @return computed double; Returned value of 0.6 can be interpreted as 60% DISK SPACE USED.
     */
    private double recoveryDiskSpaceUsedFraction(double space_used, double space_limit) {
        return space_used / space_limit;
    }

}
