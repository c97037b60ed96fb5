/*
 * Runs the fixups stage for one job when Settings.isDeploy() is true, using the source database
 * for PREFIXUPS and the target database for any other stage. For an in-place CDB upgrade that
 * includes PDB$SEED, the seed is switched to read-write through DispatcherDBHelper around
 * runFixups and set back to read-only in a finally block. runFixups picks the checklist file,
 * updates the stage status and calls runDBFixups on the shared AutoUpgChecks, which stopNow also
 * uses. When deploy mode is off no fixups run, yet executeStage still returns true.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherDBHelper;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteFixups  extends BackBone implements AutoUpgAction{
  private final Language          lang = Language.getInstance();
  private final Settings       settings = Settings.getInstance();
  private final UpgradeConfig     uc;
  private final AutoUpgChecks     auto;
  private final UpgLogger         logger;
  private final Stage                           stage;

  public ExecuteFixups(UpgradeConfig uc, AutoUpgChecks auto,
        int jobId, UpgLogger logger, Stage stage) {
    this.setJobId(jobId);
    this.auto   = auto;
    this.uc     = uc;
    this.logger = logger;
    this.stage  = stage;
  }

  @Override
  public boolean executeStage() throws AutoUpgException {

    Database database;
    if(stage == Stage.PREFIXUPS){
      database = Database.useSource(logger, uc, getJob().getStageName());
    } else {
      database = Database.useTarget(logger, uc, getJob().getStageName());
    }

    // Done after the database is chosen, so if useSource or useTarget throws, no PREPARING status
    // is recorded.
    updateAllFields(stage, Operation.PREPARING,
          Status.FINISHED,lang.txt("STARTING_FIXUPS"));
    setName(uc.getSID() + " FIXUPS");

    if(uc.getWorkOption().isInPlaceUpgrade() && uc.isCdb() && settings.isDeploy()
          && uc.isIncludePDBSeed()) {
      // Open PDB$SEED to RW To run Fixups
      DBOpenMode openMode = DispatcherDBHelper.checkOpenModeSeed(uc,database,logger);
      logger.info(lang.entxt("PDB_SEED_OPEN_BEFORE_RW",openMode));
      DispatcherDBHelper.setReadWriteSeed(uc,database,logger);
      openMode = DispatcherDBHelper.checkOpenModeSeed(uc,database,logger);
      logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RW",openMode));

      try {
        runFixups();
      } finally {
        if(database.isDBOpened(false)) {
          // Set back PDB$SEED to RO only if the database is still opened
          DispatcherDBHelper.setReadOnlySeed(database, logger);
          openMode = DispatcherDBHelper.checkOpenModeSeed(uc, database, logger);
          logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RO", openMode));
        }
      }
    } else if(settings.isDeploy()) {
      // In deploy mode without the seed conditions, the fixups run with no change to any open
      // mode.
      runFixups();
    }

    return true;
  }

  private void runFixups() throws AutoUpgException {
    String ckFile = null;
    // The configured checklist file is used unless it is the literal N/A; then the one stored in
    // the job context is used, and if the context has none, ckFile stays null and is passed to
    // runDBFixups as null.
    if(!uc.getCheckListFile().equals("N/A")) {
      ckFile = uc.getCheckListFile();
    } else {
      ckFile = this.getJobContext(ContextValues.checklist).orElse(null);
    }
    
    logger.info(lang.entxt("FIXUPS_CHECKLIST_FILE",ckFile),
          lang.txt("FIXUPS_CHECKLIST_FILE",ckFile));
    try {
      logger.info(lang.entxt("STARTING_FIXUPS"));
      updateAllFields(stage, Operation.EXECUTING,
            Status.RUNNING, lang.txt("STARTING_FIXUPS"));
      auto.runDBFixups(stage, ckFile);

      logger.info(lang.entxt("FIXUPS_SUCCESSFUL"));
      updateAllFields(stage, Operation.EXECUTING,
            Status.FINISHED,lang.txt("FIXUPS_SUCCESSFUL"));


    } catch (Exception ex) {

      // Any exception, including AutoUpgException, is logged and rethrown, and the FINISHED status
      // above is then never written.
      logger.error(lang.entxt("DBFIXUPS_ENDED_UNSUCCESSFULLY"), ex);
      throw ex;
    }
  }

  @Override
  public void stopNow() {
    auto.stopNow();
  }
}
