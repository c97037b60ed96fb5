/*
 * Chooses how many worker threads run checks. It starts from the parallel-upgrade count derived
 * from the config, caps it at 32 and at the number of checks, then lets calParaThreadNumber trim
 * it to the database's free process slots.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads;

import oracle.upgrade.autoupgrade.dbupgrade.PDBUpgUtils;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ChecksCalculator extends ThreadCalculator {

    private final int totalChecksToRun;
    private final UpgradeConfig uc;

    public ChecksCalculator(int totalChecksToRun, UpgradeConfig uc, UpgLogger logger, Stage stage) {
        super(uc, logger,stage);
        this.totalChecksToRun = totalChecksToRun;
        this.uc = uc;

    }

    @Override
    public int getThreadCount() { // calculate the number of container to run checks against
        int threadCount = PDBUpgUtils.calculateParallelPdbUpgrades(uc);
        if(threadCount > 32) threadCount = 32;
        // Example: 40 parallel upgrades and 10 checks give 32 after the cap, then 10 here, before
        // the process-slot adjustment.
        if(threadCount > totalChecksToRun) return calParaThreadNumber(totalChecksToRun);
        return calParaThreadNumber(threadCount);
    }
}
