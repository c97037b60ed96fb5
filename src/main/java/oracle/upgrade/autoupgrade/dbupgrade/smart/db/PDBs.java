/*
 * Runs the job's database upgrade through an AutoUpgrade built for the same job id, configuration
 * and logger, with the smart_pdbs_execution context value set for the length of the run. stopNow
 * aborts that same AutoUpgrade instance.
 */
package oracle.upgrade.autoupgrade.dbupgrade.smart.db;

import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class PDBs extends BackBone implements Upgradeable {

    private final UpgLogger logger;
    private final AutoUpgrade autoUpgrade;

    public PDBs(int jid, UpgradeConfig uc, UpgLogger logger) {
        setJobId(jid);
        this.logger = logger;
        this.autoUpgrade = new AutoUpgrade(uc, logger, jid);

    }

    @Override
    public void upgradeDatabase() throws AutoUpgException {
        logger.infoBoth("START");
        // The finally block removes the context value even when runDBUpgrade throws. END is logged
        // only when the upgrade returns normally.
        try {
            addJobContext(ContextValues.smart_pdbs_execution, "Yeah");
            this.autoUpgrade.runDBUpgrade();
        } finally {
            removeJobContext(ContextValues.smart_pdbs_execution);
        }
        logger.infoBoth("END");
    }

    @Override
    public void stopNow() {
        this.autoUpgrade.abortAutoUpgrade();
    }
}
