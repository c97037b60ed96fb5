/*
 * Adapts an AutoPDBRefreshOrchestrator to the dispatcher's stage interface. The orchestrator is
 * created once in the constructor; executeStage runs execute between START and END log entries and
 * returns true unless execute throws. stopNow passes the stop request straight to the same
 * orchestrator.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.clonepdb.AutoPDBRefreshOrchestrator;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Unlike the BackBone-based actions in this package, it sets no job id, name or stage status
 * itself.
 */
public class ExecuteClonePDBRefresh implements AutoUpgAction {
  private final Language       lang = Language.getInstance();
  private final UpgLogger      logger;
  private final AutoPDBRefreshOrchestrator pdbRefresh;

  public ExecuteClonePDBRefresh(final int jobId,
                                final UpgradeConfig uc,
                                final UpgLogger logger) {
    this.logger = logger;
    this.pdbRefresh = new AutoPDBRefreshOrchestrator(jobId, logger, uc);
  }

  @Override
  public boolean executeStage() throws AutoUpgException {
    logger.info(lang.entxt("START"));
    pdbRefresh.execute();
    logger.info(lang.entxt("END"));
    return true;
  }

  @Override
  public void stopNow() {
    pdbRefresh.stopNow();
  }
}
