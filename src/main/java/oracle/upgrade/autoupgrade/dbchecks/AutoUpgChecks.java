package oracle.upgrade.autoupgrade.dbchecks;

import java.util.Objects;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.postupgrade.RaiseCompatible;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.errors.UPG1317;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.DbCreateSpFile;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * All checks would be run from here.
 */
public final class AutoUpgChecks implements Stoppable {

  /** single point of access to the configuration file */
  private final UpgradeConfig uc;
  /** for logging */
  private final UpgLogger logger;
  /**
   * The jobID of the current process where the Task is running in.
   */
  private final int jobId;

  /** access point to get localization support */
  private final Language lang = Language.getInstance();

  /** when run, this variable must be populated */
  private volatile Checkable checksFlow = null;
  /** it depends on checksFlow, in practice this variable would be null */
  private volatile Fixable fixFlow = null;

  /** flag to signal, interrupt was called while running the steps */
  private volatile boolean interrupted = false;

  /**
   * This constructor shall set required properties as expected to be defined.
   *
   * @param uc configuration file reference
   * @param logger for logging
   * @param jobId the current jobId in this context.
   */
  public AutoUpgChecks(final UpgradeConfig uc, final UpgLogger logger,
      final int jobId) {
    this.jobId = jobId;
    this.logger = Objects.requireNonNull(logger);
    this.uc = Objects.requireNonNull(uc);
  }

  /**
   * This method shall run all prechecks/postchecks. It would prepare meta data
   * info for pre and post checks and execute the checks. Please make sure to
   * call stopNow method as needed to interrupt.
   *
   * @param stage it shall be either prechecks or postchecks
   * @throws AutoUpgException error while running the steps
   * @see #stopNow()
   */
  public void runDBChecks(final Stage stage) throws AutoUpgException {
    initChecksMeta(stage);
    checksFlow.executeChecks();

    if (interrupted) {
      throw new JobAbortRequest();
    }
  }

  /**
   * Init the meta data of the current stage. It would change the reference of
   * pre-checks and post-checks. Pre-checks/pre-fixups would be different from
   * post-checks/post-fixups. when calling this method, it shall create a
   * PreChecks or PostChecks instance
   *
   * @param stage either/all pre-checks, pre-fixups,post-fixups
   */
  private void initChecksMeta(final Stage stage) {
    if (stage.isPre()) {
      this.checksFlow = new PreChecks(this.uc, this.logger, jobId);
    } else {
      this.checksFlow = new PostChecks(this.uc, this.logger, jobId);
    }
  }

  /**
   * This method shall execute fixups as in pre-fixups/post-fixups. the meta
   * data of the stage has to be initialized throwing this method calls.when
   * calling this method it shall create either a PreFixup or a PostFixup
   * instance. Make sure to stage is provides either pre-fixups or post-fixups
   *
   * @param stage either pre-fixups or post-fixups
   * @param checkListFile file to be used as checklist
   * @throws AutoUpgException  handle any failures while doing job
   * @see #stopNow()
   * @see #initChecksMeta(Stage)
   */
  public void runDBFixups(final Stage stage, final String checkListFile)
      throws AutoUpgException {
    if (this.checksFlow == null) {
      initChecksMeta(stage);
    }
    try {
      final String filesContent = Utilities.readFile(checkListFile);
      if (filesContent.isEmpty()) {
        logger.error(lang.entxt("FTM_M16", checkListFile),
            lang.txt("FTM_M16", checkListFile));
        throw new UPG1317();
      } else {
        logger.info(lang.entxt("FTM_M15", checkListFile, filesContent),
            lang.txt("FTM_M15", checkListFile, filesContent));
      }
    } catch (UpgException e) {
      logger.error(lang.entxt("ERROR_READING_FILE", checkListFile), e,
          lang.txt("ERROR_READING_FILE", checkListFile));
    }
    if (stage == Stage.PREFIXUPS) {
      this.fixFlow = new PreFixups(this.uc, this.logger, checkListFile,
          jobId, this.checksFlow.getChecksToolBox());
    } else if (stage == Stage.POSTFIXUPS) {
      this.fixFlow = new PostFixups(this.uc, this.logger, checkListFile,
          jobId, this.checksFlow.getChecksToolBox());
    } else {
      throw new IllegalArgumentException(stage.name());
    }
    this.fixFlow.executeFixups();
    this.checksFlow = null;
    this.fixFlow = null;

    if (interrupted) {
      throw new JobAbortRequest();
    }
    // we need to leave database properly open when done.
    leaveDatabaseInProperState(stage);
  }

  /**
   * In upgrade-upgrade scenario, the target datbase is running in upgrade mode
   * (meaning it will start the service for accessing it in upgrade mode) in
   * order to accommodate for fixups we need to open the database in its proper
   * final mode.
   *
   * @throws AutoUpgException it may surface failure while starting database.
   */
  private void leaveDatabaseInProperState(final Stage stage)
      throws AutoUpgException {
    logger.info(lang.entxt("START"));
    if (!this.uc.getWorkOption().isInPlaceUpgrade()) {
      return;
    }
    final boolean isUpgradeMode =
        Settings.getInstance().getDepMode() == DeployMode.UPGRADE;
    if (!isUpgradeMode) {
      // only do this for upgrade jobs.
      return;
    }

    final Database database = Database
        .useTarget(this.logger, this.uc, stage.name());
    database.shutDownDatabase();
    CheckForErrors checkForErrors = new CheckForErrors(uc.getTargetHome(),
        uc.getSID(), logger, uc.getDbName(), jobId, stage.name());
    DbCreateSpFile dbCreateSpFile = new DbCreateSpFile(uc, logger,
        ExecuteSql.execFromTarget(this.logger, uc), checkForErrors);
    if (uc.isRaiseCompatible()) {
      RaiseCompatible compatible = new RaiseCompatible(uc, logger);
      compatible.raiseCompatible();
    }
    dbCreateSpFile.createSpfileFromAfterPfile();

    database.openDB(DBStatus.OPEN, DBOpenMode.READ_WRITE, this.uc);
    if (this.uc.isCdb()) {
      DBUtils.openPDBsInFinalMode(this.uc, stage, logger);
    }
    logger.info(lang.entxt("END"));
  }

  @Override
  public void stopNow() {
    logger.info(lang.entxt("START"));
    interrupted = true;
    if (this.checksFlow != null) {
      this.checksFlow.stopNow();
    }
    if (this.fixFlow != null) {
      this.fixFlow.stopNow();
    }
    logger.info(lang.entxt("END"));
  }
}
