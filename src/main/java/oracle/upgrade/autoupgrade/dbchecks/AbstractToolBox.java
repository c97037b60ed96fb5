package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.utils.cache.CacheKey;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1313;
import oracle.upgrade.autoupgrade.utils.errors.UPG1317;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.FixupParser;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

abstract class AbstractToolBox extends BackBone implements Stoppable {

  private final Language lang = Language.getInstance();
  protected DBUpgradeInspector dbUpgradeInspector = null;
  protected boolean interrupted = false;
  protected Map<String, List<FxEntry>> fixupsList = new LinkedHashMap<>();
  private final ExecutorService actionService;
  final UpgradeConfig uc;
  final String sid;
  final UpgLogger logger;
  // type is Stage
  // basically it needs a stage in order to work with checks or with fixups
  // different stage will give different results
  Stage stage;

  AbstractToolBox(final UpgLogger logger, final UpgradeConfig uc,
      final Stage stage, final int jobId) {
    this.setJobId(jobId);
    this.logger = logger;
    this.uc = uc;
    this.sid = uc.getSID();
    this.stage = stage;
    this.actionService = Executors.newFixedThreadPool(2, Utilities
        .threadPoolFactory("actionworker-" + this.getJob().getJobId()));
  }

  void startWork() {
    Objects.requireNonNull(dbUpgradeInspector);
    Runnable gossip = new Gossip(this.getJob().getJobId(),
        dbUpgradeInspector, stage, this.uc, this.logger);
    try {
      final Future<?> actionWorkerFuture = actionService.submit(getActionWorker());
      actionService.submit(gossip);
      // we need to wait here. we are usually a different thread so waiting
      // here will allow to restore us or interruption afterwards.
      actionWorkerFuture.get();
    } catch (InterruptedException e) {
      Thread.currentThread()
          .interrupt();
    } catch (ExecutionException e) {
      this.logger
          .error(lang.entxt("DBUI_ACTION_WORKER_FAILURE", this.stage.name()),
              e, lang.txt("DBUI_ACTION_WORKER_FAILURE", this.stage.name()));
    } finally {
      this.logger.info(lang.entxt("DBUI_ACTION_WORKER_SHUTDOWN"));
      actionService.shutdownNow();
    }
  }

  abstract Runnable getActionWorker();

  /**
   * This method creates a list of Fixups(Fixes)
   *
   * @param rawCheckListFile given checklist file to be parsed
   * @param stage either PREFIXUPS or POSTFIXUPS
   * @return By default a list of pre-fixups to be run
   * @throws AutoUpgException upg1313 - when exceptions happen while parsing
   * the checklist upg1317 - checklist file is not provided or missed.
   */
  protected final Map<String, List<FxEntry>> createFixupLists(
      String rawCheckListFile, final Stage stage)
      throws AutoUpgException {
    logger.info(lang.entxt("AUC_2", rawCheckListFile));
    if (rawCheckListFile == null || rawCheckListFile.equals("")) {
  	  throw new UPG1317();
    }  else {
  	try {
  	  FixupParser fixupParser = new FixupParser(logger, uc);
  	  return fixupParser.parse(stage, rawCheckListFile);
  	} catch (Exception e) {
  	  logger.error(e.getMessage(), e);
  	  throw new UPG1313(e);
  	}
    }
  }

  protected final void populateFixUpsList(final String checklistLocation)
      throws AutoUpgException {
    if (checklistLocation == null || checklistLocation.equals("N/A")) {
      logger.info(lang.entxt("FTM_M8"));
      return;
    }
    logger.info(lang.entxt("FTM_M9", uc.getCheckListFile()));
    // Check if the upgrade is a pluggable database upgrade and filter pluggable
    // database fixups before upgrade if pluginBeforeUpgrade is true
    if (uc.getWorkOption().pluginBeforeUpgrade() && stage.isPost()) {
      final Map<String, List<FxEntry>> tmp = createFixupLists(checklistLocation,
          this.stage);
      for (final String targetPdbName : tmp.keySet()) {
        final Optional<Container> container = uc
            .getContainer(targetPdbName, stage);
        if (!container.isPresent()) {
          logger.info(lang.entxt("FTM_M4", targetPdbName));
          continue;
        }
        final List<FxEntry> fixups = tmp.get(targetPdbName);
        logger.info(lang.entxt("FTM_M3", fixups.size(), targetPdbName));
        fixupsList.put(targetPdbName, fixups);
      }
      logger.info(lang.entxt("FTM_M5", fixupsList.size()));
    } else {
      this.fixupsList.putAll(
          createFixupLists(checklistLocation, this.stage));
    }

    if (stage == Stage.PREFIXUPS || stage == Stage.POSTFIXUPS) {
      //when generating fixups lists after modal selection, we must discard all entries that where skipped
      // by the user. However, this will not remove items from file.
      discardFxSkippedByUser();
    }
    //in insert proactiveFixups we must preparePostFixupList
    preparePostUpgradeFixups(checklistLocation);

    logger.info(lang
        .entxt("FTM_M10", Arrays.toString(fixupsList.keySet()
            .toArray()), checklistLocation));
  }

  /**
   * when in proactive fixups, we manage postfixups list preparation at this
   * stage then store it in the cache
   *
   * @param checklistLocation filename to be loaded for postfixups.
   */
  private void preparePostUpgradeFixups(final String checklistLocation)
      throws AutoUpgException {
    if (this.uc.getWorkOption() != WorkOption.proactiveFixups) {
      return;
    }
    logger.info(lang.entxt("START"));
    final Map<String, List<FxEntry>> postfixups = createFixupLists(
        checklistLocation, Stage.POSTFIXUPS);
    logger.info(lang.entxt("FTM_M19", postfixups.size()));
    for (final String conName : postfixups.keySet()) {
      logger.info(lang
          .entxt("FTM_M20", conName, postfixups.get(conName).size()));
    }
    this.saveToCache(CacheKey.POSTFIXUPS, postfixups);
    logger.info(lang.entxt("END"));
  }

  /**
   * This method is to discard fixes entries not selected by users Since there
   * are entries in map fixupsList not selected by user that is used to prepare
   * the execution sequence.
   */
  protected void discardFxSkippedByUser() {
    logger.info(lang.entxt("START"));
    for(final Map.Entry<String, List<FxEntry>> e : fixupsList.entrySet()) {
      final String container = e.getKey();
      final List<FxEntry> entries = e.getValue();
      logger.info(lang.entxt("FTM_M17", container));
      final StringBuilder before = new StringBuilder();
      for(FxEntry fx : entries) {
        before.append(fx.toString()).append(Constants.NEW_LINE);
      }
      logger.info(before.toString());
      entries.removeIf(fx -> fx.getRunFix() != FxRun.YES);
      logger.info(lang.entxt("FTM_M18", container));
      final StringBuilder after = new StringBuilder();
      for(FxEntry fx : entries) {
        after.append(fx.toString()).append(Constants.NEW_LINE);
      }
      logger.info(after.toString());
    }
  }

  @Override
  public void stopNow() {
    logger.info(lang.entxt("START"));
    interrupted = true;
    logger.warn(lang.entxt("INTERRUPTED_CHECKS", uc.getSID()),
        lang.txt("INTERRUPTED_CHECKS", uc.getSID()));
    actionService.shutdownNow();
    if (dbUpgradeInspector != null) {
      dbUpgradeInspector.stopNow();
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * This method builds the text of the failed entries read from the given
   * file and, when the run status signals an error, appends the given message
   * (or a generic error text when none is given).
   *
   * @param failedFileName name of the fail file
   * @param runStatus type of the run conditions
   * @param msgloc message to be returned
   * @return the failed entries text, or null when there is nothing to report
   */
  String failedList(final String failedFileName, final int runStatus,
      final String msgloc) {
    final List<String> list = new ArrayList<>();
    String failedList = null;
    String msg = msgloc;
    final File file = new File(failedFileName);
    if (file.exists()) {
      try {
        list.addAll(Utilities.readFileToAry(failedFileName));
      } catch (IllegalArgumentException e) {
        list.add(e.getMessage());
      } finally {
        if (list.size() > 0) {
          failedList = Utilities.list2text(list);
        }
      }
    }
    if (runStatus == 1) {
      if (msgloc == null) {
        msg = lang.txt("ERROR");
      }
      if (failedList == null) {
        failedList = msg;
      } else {
        failedList += " " + msg;
      }
    }
    return (failedList);
  }

  /**
   * @return The fixups list per container
   */
  public Map<String, List<FxEntry>> getFixupsList() {
    return fixupsList;
  }
}
