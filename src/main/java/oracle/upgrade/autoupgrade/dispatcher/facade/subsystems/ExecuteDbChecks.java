/*
 * Runs the database checks stage for one job, using the source database for PRECHECKS and the
 * target database for any other stage. For an in-place CDB upgrade that includes PDB$SEED, the
 * seed is switched to read-write before the checks and switched back to read-only in a finally
 * block, whether the checks succeed or fail. Progress is reported through the BackBone job fields
 * before and after the checks, and failures are logged and rethrown. stopNow delegates to the
 * AutoUpgChecks instance the caller supplied.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteDbChecks extends BackBone implements AutoUpgAction {
  private final Language       lang = Language.getInstance();
  private final UpgradeConfig  uc;
  private final AutoUpgChecks  upgChecks;
  private final UpgLogger      logger;
  private final Stage          stage;

  public ExecuteDbChecks(UpgradeConfig uc, AutoUpgChecks autoUpgChecks,
        int jobId, UpgLogger logger, Stage stage) {
    this.setJobId(jobId);
    this.upgChecks       = autoUpgChecks;
    this.uc              = uc;
    this.logger          = logger;
    this.stage           = stage;
  }

  @Override
  public boolean executeStage()
        throws AutoUpgException {
    // Recorded before any database work, so this status is already set even if obtaining the
    // database throws.
    updateAllFields(stage, Operation.PREPARING, Status.FINISHED, lang.txt("CHECKS"));
    setName(uc.getSID() + " DB CHECKS");

    Database database;
    if(stage == Stage.PRECHECKS){
      database = Database.useSource(logger, uc, getJob().getStageName());
    } else {
      database = Database.useTarget(logger, uc, getJob().getStageName());
    }
    // Open PDB$SEED read-write while the checks run
    if(uc.getWorkOption().isInPlaceUpgrade() && uc.isCdb() && uc.isIncludePDBSeed()) {
      logger.info(lang.entxt("PDB_SEED_OPEN_BEFORE_RW", database.getDbOpenMode("PDB$SEED")));
      database.setPdbSeedReadWrite();
      logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RW", database.getDbOpenMode("PDB$SEED")));
    }
    logger.info(lang.entxt("REQUEST_EXECUTE_DBS"));
    try {
      logger.info(lang.entxt("RUNNING_DB_CHECKS"));
      upgChecks.runDBChecks(stage);
    } catch (AutoUpgException ex) {
      logger.error(lang.entxt("DBCHECKS_ENDED_UNSUCCESSFULLY"),
            lang.txt("DBCHECKS_ENDED_UNSUCCESSFULLY"));
      throw ex;
    } catch (Exception ex) {
      logger.error(lang.entxt("DBCHECKS_ENDED_UNSUCCESSFULLY_DUE_TO",
            ex.getMessage()),
            lang.txt("DBCHECKS_ENDED_UNSUCCESSFULLY_DUE_TO",
                  ex.getMessage()));
      throw ex;
    } finally {
      // The read-write switch happens before the try, so this block runs only after that switch
      // was done; the seed is reset only if the database is still open.
      if(database.isDBOpened(false) && uc.getWorkOption().isInPlaceUpgrade()
            && uc.isCdb() && uc.isIncludePDBSeed()) {
        database.setPdbSeedReadOnly();
        logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RO", database.getDbOpenMode("PDB$SEED")));
      }
    }

    // Reached only when the checks finished without an exception.
    updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.FINISHED,
          lang.entxt("ENDED_CHECKS"));
    logger.info(lang.entxt("DBCHECKS_EXECUTED_SUCCESSFULLY"));
    return true;
  }

  public void killThread() {
    upgChecks.stopNow();
  }
    
  @Override
  public void stopNow() {
    killThread();
  }
}
