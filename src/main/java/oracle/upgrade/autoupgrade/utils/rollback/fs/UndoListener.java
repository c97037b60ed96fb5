/*
 * Reuses the UndoSqlNet flow for the listener file by switching rollBackFile to LISTENER, which
 * changes every context key and pattern the parent matches.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UndoListener extends UndoSqlNet {

    public UndoListener(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId);
        rollBackFile = RollBackList.LISTENER;
    }

    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        super.runStep();
        logger.info(lang.entxt("END"));
    }
}
