/*
 * Runs the configured revert-after user script as a rollback step, but only when the job context
 * holds an entry keyed by the AFTER_ACTION_CALLED name. With that entry present, runStep reads the
 * action from the upgrade config and either logs that none is defined, or logs its script and
 * critical flag and hands it to ActionsExecutor.
 */
package oracle.upgrade.autoupgrade.utils.rollback.actions;

import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Revert any changes executed by the custom script
 */
public class RevertAfterAction extends BackBone implements RestoreStep {
  protected final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;

  public RevertAfterAction(int jobId, UpgradeConfig uc, UpgLogger logger) {
    super();
    this.setJobId(jobId);
    this.uc = uc;
    this.logger = logger;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void runStep() {
    logger.info("START");

    // The key is the enum constant's name, so the step that records the after-action call must
    // store it under this same string.
    if (!getJobContext(RollBackList.AFTER_ACTION_CALLED.name()).isPresent()) {
      logger.info(lang.entxt("PAM_M10", getJob().getJobId()));
      return;
    }

    UserAction action = uc.getRevertAfterAction();
    if (action.isUndefined()) {
      logger.infoBoth("PAM_M5");
    } else {
      logger.infoBoth("PAM_M7", action.getScript(),
              action.isCritical());

      // An IllegalStateException from the script run is logged, not rethrown, so runStep still
      // reaches its END log and returns normally.
      try {
        ActionsExecutor.runRevertAfterAction(uc, logger);
      } catch (IllegalStateException e) {
        logger.error(e.getMessage(), e);
      }
    }
    logger.info("END");
  }
}
