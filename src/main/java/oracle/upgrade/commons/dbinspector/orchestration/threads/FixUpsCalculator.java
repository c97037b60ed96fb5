/*
 * Chooses how many worker threads run fixups. It takes the smaller of the config's
 * parallel-upgrade count and the fixup count, then trims that to the database's free process
 * slots.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads;

import oracle.upgrade.autoupgrade.dbupgrade.PDBUpgUtils;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class FixUpsCalculator extends ThreadCalculator {

    /**
     * Stays at 1 until setAllFixUps is called, so getThreadCount called before that yields at most
     * one thread.
     */
    private int allFixUps = 1;
    private final UpgradeConfig uc;

    public FixUpsCalculator(UpgradeConfig uc, UpgLogger logger, Stage stage) {
        super(uc, logger,stage);
        this.uc = uc;
    }

    @Override
    public int getThreadCount() { // calculate the number of container to run fixups against
        int threadCount = PDBUpgUtils.calculateParallelPdbUpgrades(uc);
        if(threadCount >= allFixUps) return calParaThreadNumber(allFixUps);
        return calParaThreadNumber(threadCount);
    }

    public void setAllFixUps(int allFixUps) {
        this.allFixUps = allFixUps;
    }

}
