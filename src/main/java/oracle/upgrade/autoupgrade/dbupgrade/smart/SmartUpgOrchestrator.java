/*
 * Runs a smart upgrade one step at a time. Each execute method builds the Upgradeable for its
 * target (RootDB for the root container, PDBs for the pluggable databases), records it in
 * dbToUpgrade and calls upgradeDatabase. stopNow forwards to whichever Upgradeable was recorded
 * last, so another thread can stop an upgrade that is running. The non-CDB step only logs its
 * start and end.
 */
package oracle.upgrade.autoupgrade.dbupgrade.smart;

import oracle.upgrade.autoupgrade.dbupgrade.smart.db.PDBs;
import oracle.upgrade.autoupgrade.dbupgrade.smart.db.RootDB;
import oracle.upgrade.autoupgrade.dbupgrade.smart.db.Upgradeable;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * This class is the orchestrator for smart upgrades.  Its methods allow for
 * fine-grained control of the upgrade tasks.
 * 
 * This class has no knowledge of the task under way; No status information.
 */
public class SmartUpgOrchestrator implements Stoppable {
    
    private final UpgradeConfig config;
    private final UpgLogger logger;
    private final int jobId;
    /**
     * Volatile so that stopNow on another thread sees the latest assignment. It stays null until
     * the first upgrade starts, which makes an early stop do nothing.
     */
    private volatile Upgradeable dbToUpgrade = null;
    
    public static SmartUpgOrchestrator newInstance(int jobId, UpgradeConfig config,
        UpgLogger logger) {
        return new SmartUpgOrchestrator(jobId, config, logger);
    }
    
    private SmartUpgOrchestrator(int jobId, UpgradeConfig config, UpgLogger logger) {
        this.jobId = jobId;
        this.config = config;
        this.logger = logger;
    }

    public void executeNonCDBUpgrade()  {
        logger.infoBoth("START");
        logger.infoBoth("END");
    }
    
    public void executeCdbRootUpgrade() throws AutoUpgException {
        logger.infoBoth("START");
        
        // Recorded before upgradeDatabase starts, so a concurrent stopNow can reach it.
        dbToUpgrade = new RootDB(jobId, config, logger);
        dbToUpgrade.upgradeDatabase();

        logger.infoBoth("END");
    }

    public void executePdbUpgrades() throws AutoUpgException {

        logger.infoBoth("START");
        
        try { 
            dbToUpgrade = new PDBs(jobId, config, logger);
            dbToUpgrade.upgradeDatabase();
            
        } finally {
            // Runs even when the PDB upgrade throws, so the PDBs are opened in final mode on every
            // outcome before any exception propagates.
            DBUtils.openPDBsInFinalMode(config, Stage.PDBSUPG, logger);
        }

        logger.infoBoth("END");
    }

    @Override
    public void stopNow() {

        logger.infoBoth("START");
        
        if (dbToUpgrade != null) { // Signal to active Threads to terminate
            dbToUpgrade.stopNow();
        }
        logger.infoBoth("END");
    }
}
