/*
 * Wraps a SmartUpgOrchestrator so the dispatcher can run the CDB root upgrade as one stage and
 * cancel it. The orchestrator is built once in the constructor from the job id, config and logger,
 * and both executeStage and stopNow call that same instance. executeStage logs before and after
 * executeCdbRootUpgrade and returns true; an AutoUpgException from the upgrade propagates to the
 * caller unchanged.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbupgrade.smart.SmartUpgOrchestrator;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecuteCdbRootUpg extends BackBone implements AutoUpgAction {
  private final Language          lang                 = Language.getInstance();
  private final SmartUpgOrchestrator smartUpgOrchestrator;
  private final UpgLogger         logger;

  public ExecuteCdbRootUpg(UpgradeConfig uc,UpgLogger logger,
        int jobId) {
    this.setJobId(jobId);
    this.logger = logger;
    this.smartUpgOrchestrator = SmartUpgOrchestrator.newInstance(jobId, uc,
          logger);
  }

  @Override
  public boolean executeStage()
        throws AutoUpgException {
    logger.info(lang.entxt("START"));
    smartUpgOrchestrator.executeCdbRootUpgrade();
    logger.info(lang.entxt("END"));
    return true;
  }

  @Override
  public void stopNow() {
    logger.info(lang.entxt("START"));
    // The stop request goes to the orchestrator created in the constructor, so it reaches the same
    // object whose upgrade executeStage started.
    smartUpgOrchestrator.stopNow();
    logger.info(lang.entxt("END"));
  }
}
