package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.upgrade.commons.pojos.UpgradeConfig;

public class PDBUpgUtils {

    private PDBUpgUtils() {
    }

    /**
     * Calculate the parallel PDB upgrades based on the number of CPU threads.
     *
     * @param uc Upgrade Configuration
     * @return Number of parallel PDB upgrades to run.
     */
    public static int calculateParallelPdbUpgrades(UpgradeConfig uc) {
        if (uc.getCpu().getTotalThreads() >= 4) {
            return uc.getCpu().getTotalThreads() / 2;
        }
        return 2;
    }
}
