/*
 * Post-upgrade step that copies the during-upgrade catctl.ora pfile from the upgrade directory
 * into the target home's time-zone pfile location. It then asks DispatcherOSHelper to remove the
 * pfile at that target path. Both helpers get the config and stage logger, and removal is tried
 * only after a successful copy.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherOSHelper;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class RemovePfilesAfterUpgrade
  extends BackBone
  implements PostUpgradeStep {

  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger    logger;

  public RemovePfilesAfterUpgrade(UpgradeConfig uc,
                                  UpgLogger stageLogger,
                                  int jobId) {
    setJobId(jobId);
    this.uc = uc;
    this.logger = stageLogger;
  }

  @Override
  public void executeStep() throws AutoUpgException {
    logger.info(lang.entxt("START"));
    String duringUpgradePfileSourcePath = uc.path(Directories.DBUPGRADE_DIR.name());
    // The copied file's name is the DURING_UPGRADE scope prefix joined to catctl.ora.
    String duringUpgradePfile           = PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
    // Plain concatenation, so Constants.pfileForTZUpgPath must carry any separator it needs after
    // the target home.
    String pfileForTZUpgTargetPath      = uc.getTargetHome() + Constants.pfileForTZUpgPath;
    if (!DispatcherOSHelper.copyPfile(duringUpgradePfileSourcePath,
                                      pfileForTZUpgTargetPath,
                                      duringUpgradePfile,
                                      uc,
                                      logger)) {
      // A false result from the copy ends the step here, skipping the removal and the END log
      // line.
      return;
    }
    DispatcherOSHelper.removePfileAfterDbUpgrade(pfileForTZUpgTargetPath, uc, logger);
    logger.info(lang.entxt("END"));
  }

  @Override
  public String getMessage() {
    // All three message methods return null, so this step supplies no summary or details text.
    return null;
  }

  @Override
  public String getDetails() {
    return null;
  }

  @Override
  public String getENDetails() {
    return null;
  }
}
