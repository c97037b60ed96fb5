/*
 * Runs the database upgrade stage by calling runDBUpgrade on an AutoUpgrade instance the caller
 * supplies. Before the call it sets the job message to Running and records in the job context that
 * the upgrade stage started. A nonzero return status is turned into UPG1419, while exceptions from
 * the upgrade are logged and rethrown. stopNow aborts the upgrade through the same AutoUpgrade
 * instance.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1419;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecuteDbUpgrade extends BackBone implements AutoUpgAction {
  private final Language       lang = Language.getInstance();
  private final AutoUpgrade    auto;
  private final UpgLogger      logger;

  public ExecuteDbUpgrade(UpgradeConfig uc,int jobId,
        UpgLogger logger, AutoUpgrade autoUpgrade) {
    this.setJobId(jobId);
    this.setName("UPGRADE");
    this.auto            = autoUpgrade;
    this.logger          = logger;
  }

  @Override
  public boolean executeStage()
        throws AutoUpgException {
    logger.info(lang.entxt("STARTING_DBUPGRADE"));
    int returnStatus = 0;
    try {
      logger.info(lang.entxt("EXECUTING_DBUPGRADE"));

      updateMessage("Running");
      // Set before runDBUpgrade, so the context shows the stage began even when the upgrade
      // throws.
      addJobContext(ContextValues.dbupgrade_stage_started,"YES");
      returnStatus = auto.runDBUpgrade();

    } catch (AutoUpgException ex) {
      // AutoUpgException is logged at info level and every other exception at error level; each is
      // rethrown unchanged.
      logger.info(lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
      throw ex;
    } catch (RuntimeException ex) {
      logger.error(lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
      throw ex;
    } catch (Exception ex) {
      logger.error(lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
      throw ex;
    }

    // Zero is treated as success; any other value, for example 1, is logged with the kill-switch
    // text and raised as UPG1419.
    if (returnStatus != 0) {
      logger.info(lang.entxt("DBUPGRADE_ERROR", "KILLSWITCH_UPGRADE_ACTIVED"));
      throw new UPG1419();
    } else {
      logger.info(lang.entxt("FINISH_DBUPGRADE"));
    }
    
    return true;
  }

  void killUpgrade() {
    auto.abortAutoUpgrade();
    logger.info(lang.entxt("DBUPGRADE_KILLED"));
  }
    
  @Override
  public void stopNow() {
    killUpgrade();
  }
}
