package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1318;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * This ToolBox shall contain all things in common between preupgrade and
 * autoupgrade engines
 */
class ChecksToolBox extends AbstractToolBox {

  /** localization support */
  private final Language lang = Language.getInstance();
  /** PFile actions supports */
  private final PFileActions pFileActions;
  /** relevant object that stores steady (not volatile) data */
  private final SteadyData steadyData;
  /**
   * Check results per container, populated by the action worker once the
   * checks are executed
   */
  protected Map<String, List<CheckResult>> checkList = null;

  private boolean executionWithErrors = false;

  /**
   * Some mapping variables This variable holds the jobs status at that moment.
   * It could be 0 (no issue found), 1 [failed jobs found|fail to create PFiles
   * || exception thrown by the engine]
   */
  private int execStatus = 0;

  /**
   * In case of failures, this message will help the doc in the pre-upgrade
   * report
   */
  private String msgLoc = null;
  /**
   * In case of failures, this second message will help the doc in the
   * pre-upgrade report
   */
  private String moduleLoc = null;

  /**
   * The hidden constructor of ChecksToolBox. It would accept a stage to start
   * building ChecksToolBox for either prechecks or postchecks
   *
   * @param jobId jobID of the current process
   * @param uc the upgrade configuration file
   * @param logger a reference to the logger
   * @param pFileActions pfile data to be included.
   * @param stage either prechecks or postchecks
   */
  private ChecksToolBox(final int jobId, final UpgradeConfig uc,
      final UpgLogger logger, final PFileActions pFileActions,
      final Stage stage) {
    super(logger, uc, stage, jobId);
    // here we shall initialize the saved properties.
    this.pFileActions = pFileActions;
    // for the meantime we only need a soft instance.
    this.steadyData = SteadyData.newSoftInstance(uc, logger, stage, jobId);
  }

  /**
   * Preferred way to create ToolBox for prechecks.
   *
   * @param jobId jobID of the current process
   * @param uc the upgrade configuration file
   * @param logger a reference to the logger
   * @param pFileActions pfile data to be included.
   */
  static ChecksToolBox createPreInstance(final int jobId,
      final UpgradeConfig uc, final UpgLogger logger,
      final PFileActions pFileActions) {
    return new ChecksToolBox(jobId, uc, logger, pFileActions, Stage.PRECHECKS);
  }

  /**
   * Preferred way to create ToolBox for postchecks.
   *
   * @param jobId jobID of the current process
   * @param uc the upgrade configuration file
   * @param logger a reference to the logger
   * @param pFileActions pfile data to be included.
   */
  static ChecksToolBox createPostInstance(int jobId, UpgradeConfig uc,
      UpgLogger logger, PFileActions pFileActions) {
    return new ChecksToolBox(jobId, uc, logger, pFileActions,
        Stage.POSTCHECKS);
  }

  /**
   * This method shall perform some initial steps that needs to be performed
   * before checks.
   *
   * @throws AutoUpgException signal for failed step
   * @throws JobAbortRequest interruptibles
   */
  DBUpgradeInspector initialSetup() throws AutoUpgException, JobAbortRequest {
    updateStatus(Status.RUNNING);
    if (this.dbUpgradeInspector != null) {
      return this.dbUpgradeInspector;
    }
    createPfiles();
    return initializeDBUI();
  }

  /**
   * The worker submitted by startWork. It populates the fixups list and
   * executes the checks; failures and interruptions are logged, not thrown.
   *
   * @return the runnable that executes the checks
   */
  @Override
  Runnable getActionWorker() {
    return () -> {
      try {
        populateFixUpsList(uc.getCheckListFile());
        logger.info(lang.entxt("CTB_M4", sid));
        checkList = dbUpgradeInspector.executeChecks(getFixupsList(), stage);
        logger.info(lang.entxt("CTB_M5", sid));
      } catch (InterruptedException e) {
        logger.info(lang.txt("INTERRUPTED_CHECKS", sid));
      } catch (Exception e) {
        logger.error(lang.entxt("ERROR_CHECKS"), e, lang.txt("ERROR_CHECKS"));
      }
    };
  }

  /**
   * in some cases in will be needed to create P/S files. In this version we
   * will be only creating PFiles. so, if stage is post we simply will inform.
   *
   * @throws AutoUpgException that wraps IOException during file creation
   */
  private void createPfiles() throws AutoUpgException {
    if (this.stage.isPost()) {
      logger.info(lang.entxt("CTB_M7"));   //don't create pfiles for postcheck
      // refrain from
      // creating PFiles
      return;
    }
    try {
      this.pFileActions.createPFiles();
      this.pFileActions.removeHiddenParameters();
    } catch (IOException e) {
      logger.error(lang.entxt("CREATE_PFILE_FAILED"), e,
          lang.txt("CREATE_PFILE_FAILED"));
      throw new UPG1318(e);
    }
  }

  /**
   * stop the active processes as soon as possible when said.
   *
   * @see Stoppable#stopNow()
   */
  @Override
  public void stopNow() {
    logger.info(lang.entxt("START"));
    // we need to stop the work here and inform upper layers about it..
    this.interrupted = true;
    if (this.steadyData != null) {
      this.steadyData.stopNow();
    }
    super.stopNow();
    logger.info(lang.entxt("END"));
  }

  /**
   * This method would be useful for displaying the checkList details. When we
   * are in preupgrade mode, we simply access the Checklist. if errors occurred,
   * we should talk about them.
   *
   * @return the check map once the checks ran, otherwise technically
   * it would return null
   */
  public Map<String, List<CheckResult>> getCheckList() {
    return checkList;
  }

  DBUpgradeInspector initializeDBUI()
      throws SteadyDataInitException, JobAbortRequest {
    return initializeDBUI(false);
  }

  /**
   * This method would call the dbui builder and initialize the dbui. The dbui
   * would finally hold a valid state as soon as this method returns and show
   * any issue in its early setup. Its failure would be known to the whole
   * operation. The steady data created in a previous step will be used, and it
   * can be reloaded when a full initialization is requested.
   *
   * @param fullInitialization when specified to true, we need to load context
   * @throws SteadyDataInitException iff exceptions return
   * @throws JobAbortRequest may be interrupted as needed
   */
  DBUpgradeInspector initializeDBUI(final boolean fullInitialization)
      throws SteadyDataInitException, JobAbortRequest {
    if (fullInitialization) {
      steadyData.setLoadDone(false);
    }
    updateMessage(lang.entxt("CTB_M1"));   // let us indicate the work on the
    // progress.
    try {
      steadyData.loadContext();
    } catch (JobAbortRequest e) {
      updateMessage(lang.entxt("CTB_M2"));
      throw e;
    } catch (SteadyDataInitException e) {
      updateMessage(lang.entxt("CTB_M3"));
      logger.error(e.getMessage(), e);
      throw e;
    } catch (Exception e) {
      updateMessage(lang.entxt("CTB_M3"));
      logger.error(e.getMessage(), e);
      throw new SteadyDataInitException();
    }

    DBUIBuilder builder = DBUIBuilder.newInstance(uc, logger).stage(stage)
        .steadyData(steadyData).tempDir(uc.path(Directories.TEMP_DIR.name()))
        .before(pFileActions.getBeforeUpgPFile())
        .during(pFileActions.getDuringUpgPFile())
        .after(pFileActions.getAfterUpgPFile()).logsBase(getStageDirectory(stage));
    if (uc.isClassicPreupgrade()) {
      dbUpgradeInspector = builder.preupgradeMode().create();
    } else {
      dbUpgradeInspector = builder.autoupgradeMode().create();
    }
    return dbUpgradeInspector;
  }

  /**
   * @param stage stage (PRECHECKS/PREFIXUPS/POSTCHECKS/POSTFIXUPS) to get path for
   * @return path to directory for execution for the stage
   */
  String getStageDirectory(final Stage stage) {
    switch (stage) {
      case PRECHECKS:
        return uc.path(Directories.PRECHECKS_DIR.name());
      case PREFIXUPS:
        return uc.path(Directories.PREFIXUPS_DIR.name());
      case POSTCHECKS:
        return uc.path(Directories.POSTCHECKS_DIR.name());
      case POSTFIXUPS:
        return uc.path(Directories.POSTFIXUPS_DIR.name());
      default:
        throw new IllegalArgumentException(stage.name());
    }
  }

  /**
   * this method will coordinate report generation. It uses logic from the other
   * method
   *
   * @param assistant creates the reports
   * @throws AutoUpgException iff exceptions occurs (or interruption)
   */
  void generateReports(final ReportAssistant assistant)
      throws AutoUpgException {
    updateMessage(lang.txt("REPORTING_ON_CHECKS"));
    assistant.createReports();
    updateMessage("");   // let us reset the sub-status.
    if (!getJobContext(ContextValues.checklist).isPresent()) {
      logger.info(lang.entxt("AUC_1", assistant.getCheckListFile()));
      addJobContext(ContextValues.checklist, assistant.getCheckListFile());
    }
  }

  /**
   * Displays the checks that failed with runtime exceptions. It is the
   * responsibility of the DBUI to let us know status of execution. This method
   * would be useful to know if we have done execution with issues
   */
  void scanResultsAndPrintExceptions() {
    final List<ResultGear> execErrorsCheck = dbUpgradeInspector
        .getChecksWithRuntimeErrors();

    for (ResultGear result : execErrorsCheck) {
      if (result.isExecutionError()) {
        logger
            .errorBoth("CHECK_WITH_RUNNING_EXCEPTION", result.getConName(),
                getJob().getStageName(), result.getCheckName());
        StdUtil.errPrintln(lang
            .txt("CHECK_WITH_RUNNING_EXCEPTION", result.getConName(),
                getJob().getStageName(), result.getCheckName()));
        this.executionWithErrors = true;
      }
    }
  }

  /**
   * If issues in hand, it would send that list, otherwise it will return all
   * empty list
   *
   * @param checklist the list of checks being validated
   * @return list of the errors detected saying con.name and failed check name
   */
  List<String> getPreCheckBlockers(
      final Map<String, List<CheckResult>> checklist) {
    if (getJob().getStage().isPost()) {
      return Collections.emptyList();   //there are no blockers for postcheck
    }
    final List<String> blockers = new ArrayList<>();
    for (String conName : checklist.keySet()) {
      for (CheckResult result : checklist.get(conName)) {
        if (result.getSeverity().equals(Check.Severity.ERROR) &&
            result.getStage() == Stage.PRECHECKS) {
          // we detected a failed precheck. But we should not return it as a
          // add stopper blocker in pre-upgrade if such issue could be fixed.
          if (!result.isFixable() ||
              getJob().getStage() == Stage.PREFIXUPS) {
            blockers.add(conName + " " + result.getCheckName());
          }
        }
      }
    }
    return blockers;
  }

  /**
   * when called it would signal if execution was done with errors or not
   *
   * @return true iff stuff was done with errors
   */
  boolean isExecutionWithErrors() {
    return executionWithErrors;
  }

  /**
   * Updates the progress status of the stage: success when no failed checks
   * were found, error otherwise (status 0 or 1).
   */
  void setCheckStatus() {
    if (dbUpgradeInspector == null) {
      return; //don't update the stauts when the instantiaion of dbui went wrong
    }
    final String sidName = this.sid;
    int status = 0;

    String failedChecks =
        dbUpgradeInspector.getLogsBase() + Constants.FILE_SEP;
    if (stage == Stage.PRECHECKS) {
      failedChecks += "failed_prechecks.log";
    } else {
      failedChecks += "failed_postchecks.log";
    }
    String failedChecksList = failedList(failedChecks, this.execStatus,
        msgLoc);
    if (failedChecksList != null) {
      status = 1;
    } else {
      failedChecksList = "";
    }
    final String logFile = getJobContext(ContextValues.checklist)
        .orElse(lang.txt("NONE"));
    if ((checkList != null) && (status == 0)) {
      for (String key : checkList.keySet()) {
        for (CheckResult cr : checkList.get(key)) {
          final boolean isFixable = cr.isFixable();
          final Check.Severity severity = cr.getSeverity();
          if ((!isFixable) && (severity == Check.Severity.ERROR)) {
            status = 1;
            updateProgressStatusError(
                this.moduleLoc + " [" + cr.getCheckName() + "]",
                cr.getRule().getText(),
                cr.getAction().getText(),
                cr.getBrokenRule().getText(), false, this.lang.txt("NONE"));
          }
        }
      }
    }
    if (status == 0) {
      updateProgressStatusSuccess();
    } else {
      updateProgressStatusError("",
          lang.txt("DBCHK_REASON", lang.txt("FAILED"),
              "[" + logFile + "]" + failedChecksList),
          lang.txt("MANUAL"), lang.txt("RETURN_ERROR"),
          false,
          lang.txt("NONE")
      );
    }
  }

  /**
   * This method sets status. In practice it is expected to be one of:
   * <div><utl><li>0 -  success</li><li>1 - error</li></utl></div>
   *
   * @param execStatus set value of execStauts
   */
  void setExecStatus(final int execStatus) {
    this.execStatus = execStatus;
  }

  /**
   * in case of failures, the code should specify the location of the failure
   * and record it in the pre-upgrade look.
   *
   * this must not be confused with setModuleLoc method.
   *
   * In practice, it is appended to the failed checks list reported by
   * setCheckStatus.
   *
   * @param msgLoc set value of message (may be null)
   * @see #setCheckStatus()
   */
  void setMsgLoc(final String msgLoc) {
    this.msgLoc = msgLoc;
  }

  /**
   * This method gets module location. This is the first part of the error
   * message that will be registered as Failed Modules in case of prechecks or
   * postchecks stage is failed. For readability purpose, it also takes in
   * account the failed checkName and its second message.
   *
   * @param moduleLoc then message to use in both normal and failing scenarios.
   * (may be null)
   * @see #setCheckStatus()
   */
  void setModuleLoc(final String moduleLoc) {
    this.moduleLoc = moduleLoc;
  }

  /**
   * This method shall set the stage.
   *
   * @param stage it shall set only one of the possible stages, pre-checks,
   * post-fixups etc..
   */
  public void setStage(Stage stage) {
    this.stage = stage;
  }
}
