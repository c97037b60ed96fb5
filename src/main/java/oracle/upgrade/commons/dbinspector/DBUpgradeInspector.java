/*
 * Runs upgrade checks and fixups for one database, either across all its containers or inside a
 * single named container. Each execute method drops old temporary loggers, makes new ones, builds
 * a fresh ChecksRunnerFactory or FixUpsRunnerFactory over state shared by every run (the
 * pending-jobs latch, totalJobs, the result queues and the steady data), sizes its thread pool
 * from the job count and runs it. Callers can poll progress through the latch getters. A separate
 * one-count gossip latch opens once a run has been set up, and gossipInit closes it again. stopNow
 * sets a volatile flag that each execute method checks on entry, then stops the shared executor
 * and the latest factories.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.SyncMultimapLinkedList;
import oracle.upgrade.commons.dbinspector.orchestration.exec.checks.ChecksExecutor;
import oracle.upgrade.commons.dbinspector.orchestration.exec.fixups.FixUpsRunner;
import oracle.upgrade.commons.dbinspector.orchestration.factory.ChecksRunnerFactory;
import oracle.upgrade.commons.dbinspector.orchestration.factory.FixUpsRunnerFactory;
import oracle.upgrade.commons.dbinspector.orchestration.threads.ChecksCalculator;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.CDBMutex;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.ContainerMutex;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.NonCDBMutex;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.dbinspector.tools.ChecksSet;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

public class DBUpgradeInspector implements Stoppable {

  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final File beforeUpgPFile;
  private final File duringUpgPFile;
  private final File afterUpgPFile;
  private final String tempDir;
  /**
   * Temporary loggers keyed by name, filled per run; every execute method clears them on entry and
   * again in its finally block, so none outlive a run.
   */
  private final Map<String, UpgLogger> tmpLogs = new HashMap<>();
  private final ChecksSet checksSet;
  /**
   * Passed to every ChecksRunnerFactory built here and exposed through getChecksQueue; the fixup
   * queue below plays the same role for FixUpsRunnerFactory.
   */
  private final Multimap<String, ResultGear> checksQueue
      = SyncMultimapLinkedList.create();
  private final Multimap<String, FixupResult> fixupsQueue
      = SyncMultimapLinkedList.create();
  private final SteadyData steadyData;
  /**
   * Passed to each ChecksExecutor; the getter hands out this same list rather than a copy.
   */
  private final List<ResultGear> checksWithRuntimeErrors = new ArrayList<>();
  /**
   * Counts pending jobs; the check runs reset it to their check count, while the fixup runs pass
   * it to the factory and FixUpsRunner without resetting it here.
   */
  private final WLatch latch = WLatch.newInstance();
  private final String failedChecksLogName;
  private final AtomicLong totalJobs = new AtomicLong(0);
  private String logsBase;
  /**
   * Created with a count of 1, so canGossipStart is false until allowGossipToStart counts it down
   * to 0.
   */
  private final WLatch gossipLatch = WLatch.newInstance(1);

  /**
   * Volatile because stopNow may be called from a thread other than the one running checks or
   * fixups.
   */
  private volatile boolean stopNow = false;

  /**
   * Only the factories from the latest run are kept, so stopNow can reach them; they are null
   * until the first run.
   */
  private ChecksRunnerFactory checksRunnerFactory = null;
  private FixUpsRunnerFactory fixUpsRunnerFactory = null;

  DBUpgradeInspector(DBUIBuilder builder) {
    checksSet = builder.getChecksSet();
    uc = builder.getUc();
    logger = builder.getLogger();
    beforeUpgPFile = builder.getBeforeUpgPFile();
    duringUpgPFile = builder.getDuringUpgPFile();
    afterUpgPFile = builder.getAfterUpgPFile();
    tempDir = builder.getTempDir();
    logsBase = builder.getLogsBase();
    steadyData = builder.getSteadyData();
    this.failedChecksLogName = builder.getFailedChecksLogName();
  }

  /**
   * Runs checks for every container; a pre jobStage maps to PRECHECKS and any other to POSTCHECKS,
   * and the result map comes straight from the factory's executorFlow.
   */
  public final Map<String, List<CheckResult>> executeChecks(
      Map<String, List<FxEntry>> checklist, Stage jobStage)
      throws InterruptedException {

    final Stage dbuiStage = jobStage.isPre()
        ? Stage.PRECHECKS : Stage.POSTCHECKS;

    // Cleanup happens before the stop test, so loggers from an earlier call are dropped even when
    // this call returns an empty map.
    Utilities.cleanUpTempLoggers(tmpLogs);
    if (stopNow) {
      return new HashMap<>();
    }
    try {
      tmpLogs.putAll(Utilities.createTmpLoggers(dbuiStage.name(), uc, logsBase,
          logger, dbuiStage));

      checksRunnerFactory = new ChecksRunnerFactory(tmpLogs, uc, beforeUpgPFile,
          duringUpgPFile, afterUpgPFile, steadyData,
          tempDir, latch, checksQueue, checksSet, dbuiStage, logger, checklist);

      final List<CheckTrigger> listOfChecks = new ArrayList<>();
      if (uc.isCdb()) {
        listOfChecks.addAll(checksRunnerFactory.getCDBChecks());
      } else {
        listOfChecks.addAll(checksRunnerFactory.getNonCDBChecks());
      }
      // With 40 checks, the latch and totalJobs both become 40 before gossip opens, so observers
      // never see a count below the real job total.
      latch.reset(listOfChecks.size());
      totalJobs.set(latch.getCount());

      allowGossipToStart();
      checksRunnerFactory.setThreadCalculator(new ChecksCalculator(
          listOfChecks.size(), uc, logger, dbuiStage));
      // The thread count comes from the ChecksCalculator just set, which is given the check count,
      // so setThreadCalculator must come first.
      final int threadCount = checksRunnerFactory.calculateThreadCount();
      checksRunnerFactory.setExecutorFlow(
          new ChecksExecutor(logger, uc, jobStage, threadCount,
          listOfChecks, totalJobs, latch, checksWithRuntimeErrors, logsBase,
              failedChecksLogName));
      return checksRunnerFactory.executorFlow();
    } finally {
      // clean up loggers
      Utilities.cleanUpTempLoggers(tmpLogs);
    }
  }

  /**
   * Runs only one container's checks under the given stage, unmapped, and returns that container's
   * list from the result map.
   */
  public final List<CheckResult> executeChecks(
      Map<String, List<FxEntry>> checklist, String conName, Stage stage)
      throws InterruptedException {
    logger.info(lang.entxt("START"));
    Utilities.cleanUpTempLoggers(tmpLogs);
    if (stopNow) {
      // START has already been logged here, but END is not, because the early return happens
      // before the try block.
      return Collections.emptyList();
    }
    try {
      tmpLogs.putAll(Utilities.createTmpLogger(stage.name(), conName, logsBase,
          logger));

      checksRunnerFactory = new ChecksRunnerFactory(tmpLogs, uc, beforeUpgPFile,
          duringUpgPFile, afterUpgPFile, steadyData,
          tempDir, latch, checksQueue, checksSet, stage, logger, checklist);

      // Only the checks of the given container are run.
      final List<CheckTrigger> listOfChecks
          = checksRunnerFactory.getContainerChecks(conName);
      latch.reset(listOfChecks.size());
      totalJobs.set(latch.getCount());
      allowGossipToStart();
      checksRunnerFactory.setThreadCalculator(
          new ChecksCalculator(listOfChecks.size(), uc, logger, stage));
      final int threadCount = checksRunnerFactory.calculateThreadCount();
      checksRunnerFactory.setExecutorFlow(new ChecksExecutor(logger, uc, stage,
          threadCount,
          listOfChecks, totalJobs, latch, checksWithRuntimeErrors, logsBase,
          failedChecksLogName));
      final Map<String, List<CheckResult>> results
          = checksRunnerFactory.executorFlow();
      return results.get(conName);
    } finally {
      // clean up loggers
      Utilities.cleanUpTempLoggers(tmpLogs);
      logger.info(lang.entxt("END"));
    }
  }

  /**
   * Unlike the check methods, this one tests the stop flag before cleaning up the temporary
   * loggers.
   */
  public void executeFixups(Map<String, List<FxEntry>> fixUps, Stage stage)
      throws InterruptedException {
    if (stopNow) {
      return;
    }
    Utilities.cleanUpTempLoggers(tmpLogs);
    try {
      tmpLogs.putAll(Utilities.createTmpLoggers(stage.name(), uc, logsBase,
          logger, stage));
      fixUpsRunnerFactory = new FixUpsRunnerFactory(tmpLogs, uc, beforeUpgPFile,
          duringUpgPFile, afterUpgPFile, steadyData,
          logger, fixupsQueue, tempDir, latch, stage, logsBase);

      // The mutex maker is chosen from the CDB flag and must be set, along with the runner, before
      // prepareMutexes is called.
      if (uc.isCdb()) {
        fixUpsRunnerFactory.setMutexMaker(new CDBMutex());
      } else {
        fixUpsRunnerFactory.setMutexMaker(new NonCDBMutex());
      }
      fixUpsRunnerFactory.setFixUpsRunner(
          new FixUpsRunner(uc, latch, totalJobs, logger, stage));
      fixUpsRunnerFactory.prepareMutexes();

      // The factory picks from the parsed entries the fixups that will actually run; the thread
      // count and setup then use that filtered list, not the raw map.
      final List<FixUpTrigger> allFixUps
          = fixUpsRunnerFactory.getAllTheFixUpsThatWillRun(fixUps);
      fixUpsRunnerFactory.calculateThreadsToUse(allFixUps.size());
      fixUpsRunnerFactory.setup(allFixUps);
      allowGossipToStart();
      fixUpsRunnerFactory.executeFixUps();
    } finally {
      // clean up loggers
      Utilities.cleanUpTempLoggers(tmpLogs);
    }
  }

  /**
   * Runs fixups inside the container named by the first key that the map's iterator yields; with
   * several keys, only that one names the logger and ContainerMutex, while the whole map still
   * goes to getAllTheFixUpsThatWillRun.
   */
  public void executeFixupsInContainer(Map<String, List<FxEntry>> fixUps,
      Stage stage) throws InterruptedException {
    if (stopNow) {
      return;
    }
    Utilities.cleanUpTempLoggers(tmpLogs);

    try {
      // An empty map makes next() throw NoSuchElementException; since this is inside the try, the
      // finally block still runs the cleanup.
      final String conName = fixUps.keySet().iterator().next();
      tmpLogs.putAll(Utilities.createTmpLogger(stage.name(), conName, logsBase,
          logger));
      fixUpsRunnerFactory = new FixUpsRunnerFactory(tmpLogs, uc, beforeUpgPFile,
          duringUpgPFile, afterUpgPFile, steadyData,
          logger, fixupsQueue, tempDir, latch, stage, logsBase);

      fixUpsRunnerFactory.setMutexMaker(new ContainerMutex(conName));
      fixUpsRunnerFactory.setFixUpsRunner(
          new FixUpsRunner(uc, latch, totalJobs, logger, stage));
      fixUpsRunnerFactory.prepareMutexes();

      final List<FixUpTrigger> allFixUps
          = fixUpsRunnerFactory.getAllTheFixUpsThatWillRun(fixUps);
      fixUpsRunnerFactory.calculateThreadsToUse(allFixUps.size());
      fixUpsRunnerFactory.setup(allFixUps);
      allowGossipToStart();
      fixUpsRunnerFactory.executeFixUps();
    } finally {
      // clean up loggers
      Utilities.cleanUpTempLoggers(tmpLogs);
    }
  }

  @Override
  public void stopNow() {
    logger.info(lang.entxt("START"));
    // The flag is set first so that any execute call starting from now returns at once, even while
    // the shutdown below is in progress.
    stopNow = true;
    logger.info(lang.entxt("DBUI_STOP", uc.getSID(), getLatch().getCount()));
    // The executor is looked up by SID in SteadyData; shutdownNow interrupts its running tasks,
    // and the log records whether it has shut down and terminated.
    final ExecutorService executor = SteadyData.getExecutor(uc.getSID());
    if (executor != null) {
      executor.shutdownNow();
      logger.info(lang.entxt("DBUI_DETAIL1", executor.isShutdown()));
      logger.info(lang.entxt("DBUI_DETAIL2", executor.isTerminated()));
    }
    if (checksRunnerFactory != null) {
      checksRunnerFactory.stopNow();
    }
    if (fixUpsRunnerFactory != null) {
      fixUpsRunnerFactory.stopNow();
    }
    logger.info(lang.entxt("END"));
  }

  public boolean hasBeenAborted() {
    return stopNow;
  }

  public SteadyData getSteadyData() {
    return steadyData;
  }

  public WLatch getLatch() {
    return latch;
  }

  public long getTotalJobs() {
    return totalJobs.get();
  }

  public String getLogsBase() {
    return logsBase;
  }

  public List<ResultGear> getChecksWithRuntimeErrors() {
    return checksWithRuntimeErrors;
  }

  /**
   * Usable only after a fixup run has built fixUpsRunnerFactory; until then the field is null.
   */
  public Map<String, List<String>> getFixupsWithRuntimeErrors() {
    return fixUpsRunnerFactory.getFixupsWithRuntimeErrors();
  }

  public Multimap<String, ResultGear> getChecksQueue() {
    return checksQueue;
  }

  public Multimap<String, FixupResult> getFixupsQueue() {
    return fixupsQueue;
  }

  /**
   * Files.createDirectory makes only the last path element, so the parent must already exist; on
   * IOException the field already holds the new path, and the error is rethrown as an
   * IllegalStateException carrying only its message.
   */
  public void setLogsBase(String logsBase) {
    if (!Files.exists(Paths.get(logsBase))) {
      try {
        this.logsBase = logsBase;
        Files.createDirectory(Paths.get(logsBase));
      } catch (IOException e) {
        throw new IllegalStateException(e.getMessage());
      }
    } else {
      this.logsBase = logsBase;
    }
  }

  /**
   * Sets the count back to 1, so canGossipStart stays false until the next execute call counts it
   * down.
   */
  public final void gossipInit() {
    gossipLatch.reset(1);
  }

  public final boolean canGossipStart() {
    return gossipLatch.getCount() == 0;
  }

  private void allowGossipToStart() {
    gossipLatch.countDown();
  }

  /**
   * Returns the same latch as getLatch.
   */
  public WLatch getPendingTasks() {
    return latch;
  }

}
