package oracle.upgrade.commons.dbinspector.orchestration.exec.checks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * DBInspector Checks executor of Upgrade Utilities:
 * Executes database checks as threads under managed parallelism.
 * Database Checks are executed in parallel by a fixed pool of threads.
 * The pool is shut down once the latch reports that all the database
 * checks completed their execution. We submit Callable threads to the
 * executor, and we keep a list of Future objects for the execution results.
 */
public class ChecksExecutor implements IChecksExecFactory {

  /**
   * DBI Checks Executor:
   * DBI Checks Executor Constructor.
   */
  public ChecksExecutor(UpgLogger logger, UpgradeConfig uc, Stage stage, int threadCount, List<CheckTrigger> checksToRun,
                        AtomicLong totalJobs, WLatch latch, List<ResultGear> checksWithRuntimeErrors,
                        String logBase, String failedFileName) {
    this.logger = logger;
    this.uc = uc;
    this.stage = stage;
    this.threadCount = threadCount;
    this.listOfChecks = checksToRun;
    this.totalJobs = totalJobs;
    this.latch = latch;
    this.checksWithRuntimeErrors = checksWithRuntimeErrors;
    this.logsBase = logBase;
    this.failedChecksLogName = failedFileName;
  }

  /** DBI Checks Executor:
   * Execution mode.
   * @return Map  Checks detailed results per container.
   * @throws InterruptedException Triggered when an interrupt gets fired.
   */
  @Override
  public Map<String, List<CheckResult>> execute() throws InterruptedException {

    logger.info(lang.entxt("START"));
    // Setup result list
    final List<ResultGear> resultsBucket = new ArrayList<>();
    // Results from the parallel execution
    final List<Future<ResultGear>> results = new ArrayList<>();
    // Submit all tasks to a fixed thread pool
    executor = Executors.newFixedThreadPool(threadCount, Utilities.threadPoolFactory(
            uc.getSID().toLowerCase() + "-puic"));
    if (stopNow) {
      executor.shutdownNow();
      return new HashMap<>();
    }

    logger.info(lang.entxt("DBUI_EXECUTION_RESUME", uc.getSID(), listOfChecks.size(), threadCount),
            lang.txt("DBUI_EXECUTION_RESUME", uc.getSID(), listOfChecks.size(), threadCount));

    long latchCount = latch.getCount();

    for (CheckTrigger check : listOfChecks) {
      results.add(executor.submit(check));
      logger.info(lang.entxt("DBUI_CHECK_ORDERING", check.getConName(), check.getCheck().getCheckName()));
    }

    // Monitor the execution and also execute the
    // result evaluation and report generation when done.
    try {
      logger.info(lang.entxt("DBUI_LATCH_AWAITING", latchCount));
      latch.await();
      logger.info(lang.entxt("DBUI_LATCH_ACQUIRED"));
    } finally {
      logger.info(lang.entxt("DBUI_EXECUTOR_SHUTDOWN"));
      executor.shutdownNow();
    }

    if (stopNow) {
      return new HashMap<>();
    }

    logger.info(lang.entxt("DBUI_RESULT_GENERATION"));
    // Do the result evaluation and report generation, gather results
    // and process them.
    checksWithRuntimeErrors.clear();
    List<ResultGear> allResults = new ArrayList<>();
    for (Future<ResultGear> result : results) {
      try {
        ResultGear rg = result.get();
        allResults.add(rg);
        if (rg.isExecutionError()) {
          checksWithRuntimeErrors.add(rg);
          continue;
        }
        if (!rg.isSuccessful()) {
          resultsBucket.add(rg);
          continue;
        }
        // Check if we should force the fixup to always run, if yes
        // then we should add this check as failed, as technically speaking
        // it did run successfully, however the condition holds that the force
        // property is confirmed to true, hence the command execution will
        // generate the fixups.
        if (rg.getResult().isAlwaysRunFixup() && stage == Stage.PRECHECKS) {
          rg.getResult().setForced();
          resultsBucket.add(rg);
        }
      } catch (ExecutionException ee) {
        logger.error(lang.entxt("DBUI_ERROR_RUNNING_CHECK"), ee,
                lang.txt("DBUI_ERROR_RUNNING_CHECK"));
      }
    }

    allResults.stream().filter(r -> r.getExecutionTime() >= 1000 || Settings.getInstance().isDebug())
            .sorted(Comparator.comparingLong(ResultGear::getExecutionTime))
            .forEach(result -> logger.info(lang.entxt("DBUI_CHECK_TIME", result.getCheckName(), result.getConName(),
                    result.getExecutionTime())));

    // Do some flushing of failed XXChecks
    reportChecksWithErrors(checksWithRuntimeErrors, failedChecksLogName);
    totalJobs.set(0);

    logger.info(lang.entxt("DBUI_CREATING_CHECKLIST", uc.getSID()));
    Map<String, List<CheckResult>> checkList = sortAndClassify(resultsBucket);
    logger.info(lang.entxt("DBUI_CREATING_CHECKLIST_DONE", uc.getSID()));

    logger.info(lang.entxt("END"));
    return checkList;
  }

  /** DBI Checks Executor:
   * Stops the current process asynchronously.
   */
  @Override
  public void stopNow() {
    this.stopNow = true;
    if (executor != null) {
      this.executor.shutdownNow();
      logger.info(lang.entxt("DBUI_DETAIL1", executor.isShutdown()));
      logger.info(lang.entxt("DBUI_DETAIL2", executor.isTerminated()));
    }
  }

  /**
   * DBI Check Executor:
   * Helper method to group the check results by container name.
   * @param unSortedResults Unsorted detailed results.
   * @return Map Check results classified by container name.
   */
  private Map<String, List<CheckResult>> sortAndClassify(List<ResultGear> unSortedResults) {
    Map<String, List<CheckResult>> classifiedResults = new HashMap<>();
    for (ResultGear crp : unSortedResults) {
      if (!classifiedResults.containsKey(crp.getConName())) {
        classifiedResults.put(crp.getConName(), new ArrayList<>());
      }
      classifiedResults.get(crp.getConName()).add(crp.getResult());
    }
    return classifiedResults;
  }

  /** DBI Checks Executor:
   * Report checks that failed with runtime errors.
   * @param xxChecks List of checks with errors.
   * @param failedChecksLog Path of the failed checks log file.
   */
  private void reportChecksWithErrors(List<ResultGear> xxChecks, String failedChecksLog) {
    if (xxChecks.size() == 0) {
      return;
    }
    File failedChecksFile = new File(failedChecksLog);
    List<String> fileList = new ArrayList<>();
    if (failedChecksFile.exists()) {
      fileList.addAll(Utilities.readFileToAry(failedChecksLog));
    }
    try (FileWriter fw = new FileWriter(failedChecksFile, true)) {
      for (ResultGear rg : xxChecks) {
        CheckResult cr = rg.getResult();
        String conName = rg.getConName();
        String errorMessage = rg.getErrorMessage();
        String trace = lang.entxt("DBUI_XXCHECK", conName, cr.getCheckName(), cr.getSeverity(), errorMessage);
        logger.error(trace, trace);
        String lineToWrite = conName + "," + cr.getCheckName();
        if (!fileList.contains(lineToWrite.trim())) {
          fw.write(lineToWrite + Constants.NEW_LINE);
        }
      }
      if (failedChecksLog.endsWith("failed_prechecks.log")) {
        fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + logsBase + File.separator + "prechecks_***.log]") +
                Constants.NEW_LINE);
      } else {
        fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + logsBase + File.separator + "postchecks_***.log]") +
                Constants.NEW_LINE);
      }
    } catch (IOException e) {
      logger.error(lang.entxt("CREATE_FILE_ERROR", failedChecksLog), e,
              lang.txt("CREATE_FILE_ERROR", failedChecksLog));
    }
  }

  // Language
  private final Language lang = Language.getInstance();
  // Upgrade Utilities Logger
  private final UpgLogger logger;
  // DBI Setup details of current checks execution
  private final UpgradeConfig uc;
  // DBI Stage
  private final Stage stage;
  // Thread count
  private final int threadCount;
  // List of Checks
  private final List<CheckTrigger> listOfChecks;
  // Progress Indicator
  private final AtomicLong totalJobs;
  private final WLatch latch;
  // Failed Checks
  private final List<ResultGear> checksWithRuntimeErrors;
  // Parent log folder
  private final String logsBase;
  private final String failedChecksLogName;
  // Flags
  private volatile boolean stopNow = false;
  // Executor
  private volatile ExecutorService executor = null;
}
