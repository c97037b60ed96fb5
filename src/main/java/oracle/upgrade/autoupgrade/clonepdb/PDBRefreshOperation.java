/*
 * Each operation writes to its own log file in the job's setup directory and reports start and end
 * to the stage logger it was given. For a refreshing instance, call schedules the refresh
 * statement on a Timer at the link's refresh rate and blocks until startTime. It then stops the
 * refresh through DatabaseCloner. The finally cancels the timer and opens the PDB for upgrade
 * whatever happened before. The inner DatabaseMigrationTask is the timer task that runs the
 * statement, and stopNow cancels the timer and stops its SQL.
 */
package oracle.upgrade.autoupgrade.clonepdb;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.migration.DatabaseCloner;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Executes pluggable database refresh operation (refresh single PDB).
 * A refreshing operation refreshes the PDB periodically until the job start time and then stops the refresh.
 * A non-refreshing operation only stops the refresh.
 */
public class PDBRefreshOperation extends BackBone implements Callable<Void>, Stoppable {

    private final Language lang = Language.getInstance();
    private final ClonedDB clonedDB;
    private final UpgradeConfig uc;
    private final UpgLogger stageLogger;
    private final UpgLogger logger;
    private final Timer timer;
    /**
     * For a non-refreshing instance this is the creation time and is never waited on, because call
     * skips the wait.
     */
    private final LocalDateTime startTime;
    private final DatabaseMigrationTask databaseMigrationTask;
    private final ExecuteSql sql;
    private final String logsBase;
    private final boolean refreshInstance;

    private PDBRefreshOperation(int jobId, ClonedDB clonedDB, UpgradeConfig uc, UpgLogger logger,
                                LocalDateTime startTime, boolean refreshInstance) {
        this.setJobId(jobId);
        this.refreshInstance = refreshInstance;
        this.startTime = startTime;
        this.clonedDB = clonedDB;
        this.stageLogger = logger;
        this.uc = uc;
        this.logsBase = uc.path(Directories.SETUP_DIR.name());
        String pdbRefreshLog = "refresh_pdb_" + clonedDB.getName() + ".log";
        // Separate log per PDB, for example a PDB named PDB1 logs to refresh_pdb_PDB1.log under
        // logsBase.
        this.logger = Utilities.createNonSharedLogger(this.logsBase, pdbRefreshLog, uc.getDbName());
        this.timer = new Timer("timer-" + uc.getSID());
        // For a PDB named PDB1 this yields ALTER PLUGGABLE DATABASE PDB1 REFRESH;
        String refreshPdb = String.format("ALTER PLUGGABLE DATABASE %s REFRESH;", clonedDB.getName());
        // The same ExecuteSql is used by the timer task and by the DatabaseCloner in call.
        this.sql = ExecuteSql.execFromTarget(this.logger, uc);
        this.databaseMigrationTask = new DatabaseMigrationTask(sql, refreshPdb, logger);
    }

    public static PDBRefreshOperation newRefreshInstance(int jobId, ClonedDB clonedDB, UpgradeConfig uc, UpgLogger logger, LocalDateTime startTime) {
        return new PDBRefreshOperation(jobId, clonedDB, uc, logger, startTime, true);
    }

    public static PDBRefreshOperation newNonRefreshInstance(int jobId, ClonedDB clonedDB, UpgradeConfig uc, UpgLogger logger) {
        return new PDBRefreshOperation(jobId, clonedDB, uc, logger, LocalDateTime.now(), false);
    }

    @Override
    public Void call() {
        stageLogger.info(lang.entxt("PRO_M1", clonedDB.getName(), uc.getSID()));

        long periodSeconds = this.clonedDB.getDbLink().getRefreshRate();
        logger.info(lang.entxt("PRO_M3", clonedDB.getName(), String.valueOf(periodSeconds)));

        Database database = Database.useTarget(logger, uc, Stage.SETUP.name());

        try {
            if (this.refreshInstance) {
                // Example: a refresh rate of 300 s gives 300000 ms, so the first refresh runs
                // 300000 ms after scheduling and then every 300000 ms.
                long periodMilliSeconds = periodSeconds * 1000L;

                // run refresh in regular intervals till the upgrade start time.
                timer.scheduleAtFixedRate(databaseMigrationTask, periodMilliSeconds, periodMilliSeconds);
                // Returns only after stopNow has cancelled the timer, so no scheduled refresh
                // overlaps stopRefresh.
                waitForOperationToFinish();
            }

            // Runs right away for a non-refreshing instance and after the wait for a refreshing
            // one.
            DatabaseCloner.newInstance(this.sql, clonedDB.getRemoteDbName(), clonedDB.getDbLink(),
                    clonedDB.getTargetPdbCopyOption(), clonedDB.getName(), logsBase).stopRefresh();
        } finally {
            // Cancelling again here covers the case where stopRefresh throws, and the PDB is
            // opened for upgrade on every path.
            this.timer.cancel();
            database.dbOpenPdbForUpgrade(clonedDB.getName());
            stageLogger.info(lang.entxt("PRO_M2", clonedDB.getName(), uc.getSID()));
            logger.stopLogger();
        }

        return null;
    }

    /**
     * Polls every 5 seconds, so it can return up to about 5 seconds after startTime; an interrupt
     * ends the wait early, and stopNow runs either way.
     */
    private void waitForOperationToFinish() {
        // stay here until the job start time.
        while (LocalDateTime.now().isBefore(startTime)) {
            try {
                TimeUnit.SECONDS.sleep(5L);
            } catch (InterruptedException e) {
                logger.warn(e.getMessage(), e);
                break;
            }
        }
        stopNow();
    }

    @Override
    public void stopNow() {
        stageLogger.info(lang.entxt("START"));
        if (this.databaseMigrationTask !=null) {
            this.databaseMigrationTask.stopNow();
        }
        this.timer.cancel();
        this.timer.purge();
        stageLogger.info(lang.entxt("END"));
    }

    /**
     * Runs on the Timer thread. Catching SQLException keeps one failed refresh from throwing out
     * of run, which would end the Timer thread and every later refresh.
     */
    private class DatabaseMigrationTask extends TimerTask implements Stoppable {
        private final Language lang = Language.getInstance();
        private final UpgLogger logger;
        private final ExecuteSql sql;
        private final String sqlCode;

        DatabaseMigrationTask(ExecuteSql sql, String sqlCode, UpgLogger logger) {
            this.sql = sql;
            this.sqlCode = sqlCode;
            this.logger = logger;
        }

        @Override
        public void run() {
            logger.info(lang.entxt("START"));
            try {
                this.sql.simpleQuery(this.sqlCode);
                // The progress message goes to the enclosing operation only after the statement
                // succeeds.
                PDBRefreshOperation.this.updateMessage(lang.entxt("PRO_M4", PDBRefreshOperation.this.clonedDB.getName()));
            } catch (SQLException e) {
                logger.warn(e.getMessage(), e);
            }
            logger.info(lang.entxt("END"));
        }

        @Override
        public void stopNow() {
            // Acts on the ExecuteSql shared with the enclosing operation.
            this.sql.stopAllSql();
        }
    }
}
