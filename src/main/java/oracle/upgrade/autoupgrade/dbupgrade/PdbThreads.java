/*
 * Wraps one container's upgrade as a Callable: call delegates to DbUpgThreads.dbUpgrade with the
 * stored container name and upgrade level and returns its status as the task result. Any exception
 * is logged and then rethrown, so it still reaches whoever runs or awaits the task.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

final class PdbThreads implements Callable<Integer> {

    private final Language lang = Language.getInstance();
    private final DbUpgThreads dbUpgThreads;
    private final String containerName;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final UpgradeLevel upgradeLevel;

    PdbThreads(DbUpgThreads dbUpgThreads, String containerName, UpgradeConfig upgCfg,
            UpgLogger logger, UpgradeLevel upgradeLevel) {
        this.containerName = containerName;
        this.dbUpgThreads = dbUpgThreads;
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.upgradeLevel = upgradeLevel;
    }

    @Override
    public Integer call() throws AutoUpgException {

        // Catching Exception still fits the throws clause, because rethrowing e can only propagate
        // AutoUpgException or unchecked exceptions.
        try {
            return doPdbUpgrades(dbUpgThreads, containerName, upgCfg, upgradeLevel);
        } catch (Exception e) {
            logger.error(lang.entxt("EXCEPTION_ERROR"), e);
            throw e;
        }
    }

    private int doPdbUpgrades(
            DbUpgThreads dbUpgThreads,
            String containerName,
            UpgradeConfig upgCfg,
            UpgradeLevel upgradeLevel
    ) throws AutoUpgException {

        logger.info(lang.entxt("START"));
        int retStat = dbUpgThreads.dbUpgrade(containerName, upgradeLevel);
        logger.info(lang.entxt("STOP"));
        return retStat;
    }
}
