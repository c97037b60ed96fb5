/*
 * Runs the drain stage for one job through an AutoUpgDrainActions object created in the
 * constructor, and exposes two cleanup steps for Windows. executeStage marks Stage.DRAIN as
 * RUNNING, runs the drain actions, then marks it FINISHED, both times with the SID as message; an
 * AutoUpgException is logged and rethrown, so the FINISHED update is skipped.
 * reinstateWindowsServices and deleteUpgService do nothing unless Constants.IS_WINDOWS is true,
 * and executeStage calls neither of them.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.drain.AutoUpgDrainActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteDrain extends BackBone implements AutoUpgAction {
  private final Language         lang = Language.getInstance();
  private final UpgradeConfig    uc;
  private final UpgLogger        logger;
  private final AutoUpgDrainActions drainActions;

  public ExecuteDrain(UpgradeConfig uc,
        UpgLogger logger, int jobId) {
    this.setJobId(jobId);
    this.uc           = uc;
    this.logger       = logger;
    // The id handed to the drain actions is read back through getJob(), after setJobId has run
    // above.
    this.drainActions = new AutoUpgDrainActions(uc,logger,this.getJob().getJobId());
  }

  @Override
  public boolean executeStage() throws AutoUpgException {
  
    try {
      updateAllFields(Stage.DRAIN, Operation.EXECUTING,
            Status.RUNNING, uc.getSID());

      logger.info(lang.entxt("STARTIMG_DRAIN"));
      drainActions.runDrainActions();

      updateAllFields(Stage.DRAIN,Operation.EXECUTING,
            Status.FINISHED, uc.getSID());
    } catch (AutoUpgException e) {
      logger.error(lang.entxt("FINISH_DRAIN_ERROR", e.toString()), e,
            lang.txt("FINISH_DRAIN_ERROR", e.toString()));
      throw e;
    }
    logger.info(lang.entxt("FINISH_DRAIN_SUCCESSFULLY"));
    return true;
  }

  /**
   * On other platforms this returns without doing anything, so callers need no platform check of
   * their own.
   */
  public void reinstateWindowsServices() throws AutoUpgException {  
    if(Constants.IS_WINDOWS) {
      drainActions.windowsWorkReinstate();
    }
  }

  public void deleteUpgService() throws AutoUpgException {
    if(Constants.IS_WINDOWS) {
      drainActions.deleteUpgService();
    }
  }

  @Override
  public void stopNow() {
    // The drain actions always exist here, since the constructor creates them.
    drainActions.stopNow();
  }
}
