/*
 * Runs the configured revert-before user script as a rollback step, gated on a job-context entry
 * keyed by the BEFORE_ACTION_CALLED name. Without that entry it logs and returns; with it, it
 * reads the action from the upgrade config, logs when none is defined, and otherwise logs the
 * script and critical flag and runs it through ActionsExecutor.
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

public class RevertBeforeAction extends BackBone implements RestoreStep {
  protected final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;

  public RevertBeforeAction(int jobId, UpgradeConfig uc, UpgLogger logger) {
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

    // The lookup uses the enum constant's name, so the before-action call must have been recorded
    // under exactly that string.
    if (!getJobContext(RollBackList.BEFORE_ACTION_CALLED.name()).isPresent()) {
      logger.info(lang.entxt("PAM_M9", getJob().getJobId()));
      return;
    }

    UserAction action = uc.getRevertBeforeAction();
    if (action.isUndefined()) {
      logger.infoBoth("PAM_M6");
    } else {
      logger.infoBoth("PAM_M8", action.getScript(),
              action.isCritical());

      // An IllegalStateException from the script is logged and swallowed, so the step still logs
      // END and returns normally.
      try {
        ActionsExecutor.runRevertBeforeAction(uc, logger);
      } catch (IllegalStateException e) {
        logger.error(e.getMessage(), e);
      }
    }
    logger.info("END");
  }
}
