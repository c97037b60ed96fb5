/*
 * Runs a non-CDB to PDB stage for one job by creating a NonCDBToPDB when executeStage starts and
 * calling executeNonCDBToPDB on it. The stage given to the constructor is used both for that
 * worker and for the RUNNING and FINISHED status updates, with the SID as message. An
 * IllegalStateException is replaced by UPG3000, and an AutoUpgException is logged and rethrown.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDB;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteNonCDBToPDB extends BackBone implements AutoUpgAction {
  private final Language          lang = Language.getInstance();
  private final UpgradeConfig     uc;
  private final Stage             stage;
  private final UpgLogger         logger;
  private final int                jobId;
  /**
   * Null until executeStage runs; stopNow checks for that, so a stop request before the stage
   * starts does nothing.
   */
  private NonCDBToPDB       nonCDBToPDB;

  public ExecuteNonCDBToPDB(UpgradeConfig uc,
        Stage stage, UpgLogger logger, int jobId) {
    this.setJobId(jobId);
    this.uc        = uc;
    this.stage     = stage;
    this.logger    = logger;
    this.jobId     = jobId;
  }

  @Override
  public boolean executeStage() throws AutoUpgException {
    try {
      // Built on each executeStage call rather than in the constructor, which leaves the field
      // null until the stage actually runs.
      this.nonCDBToPDB = new NonCDBToPDB(this.uc,this.stage,this.logger,this.jobId);
  
      updateAllFields(stage, Operation.EXECUTING,
            Status.RUNNING, uc.getSID());
  
      logger.info(lang.entxt("STARTING_NONCDB"));
      nonCDBToPDB.executeNonCDBToPDB();
  
      updateAllFields(stage,Operation.EXECUTING,
            Status.FINISHED, uc.getSID());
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
    if(this.nonCDBToPDB != null) {
      nonCDBToPDB.stopNow();
    }
  }
}
