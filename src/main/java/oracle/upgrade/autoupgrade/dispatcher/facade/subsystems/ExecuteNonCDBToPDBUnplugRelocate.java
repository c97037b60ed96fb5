/*
 * Runs a non-CDB to PDB stage by creating a NonCDBToPDBRelocator inside executeStage and calling
 * executeNonCDBToPDBs on it. Unlike ExecuteNonCDBToPDB it reports progress only through
 * updateStatus, with RUNNING before the work and FINISHED after it. Error handling matches that
 * class: an IllegalStateException becomes UPG3000 and an AutoUpgException is logged and rethrown.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBRelocator;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteNonCDBToPDBUnplugRelocate extends BackBone implements AutoUpgAction {
  private final Language           lang = Language.getInstance();
  private final UpgradeConfig      uc;
  private final UpgLogger          logger;
  private final int                jobId;
  /**
   * Created on each executeStage call; until then it is null and stopNow does nothing.
   */
  private NonCDBToPDBRelocator nonCDBToPDBs;

  public ExecuteNonCDBToPDBUnplugRelocate(UpgradeConfig uc, UpgLogger logger,
        int jobId) {
    this.setJobId(jobId);
    this.uc        = uc;
    this.logger    = logger;
    this.jobId     = jobId;
  }

  @Override
  public boolean executeStage() throws AutoUpgException {
    try {
      this.nonCDBToPDBs = new NonCDBToPDBRelocator(this.uc,this.logger,this.jobId);
  
      updateStatus(Status.RUNNING);
  
      logger.info(lang.entxt("STARTING_NONCDB"));
      nonCDBToPDBs.executeNonCDBToPDBs();
  
      updateStatus(Status.FINISHED);
    } catch(IllegalStateException e) {
      throw new UPG3000();
    } catch (AutoUpgException e) {
      logger.error(lang.entxt("FINISH_NONCDB_ERROR", e.toString()), e,
            lang.txt("FINISH_NONCDB_ERROR", e.toString()));
      throw e;
    }
    logger.info(lang.entxt("FINISH_NONCDB_SUCCESSFULLY"));
    return true;
  }

  @Override
  public void stopNow() {
    if(this.nonCDBToPDBs != null) {
      nonCDBToPDBs.stopNow();
    }
  }
}
