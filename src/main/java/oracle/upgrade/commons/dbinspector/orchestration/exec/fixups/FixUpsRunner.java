/*
 * Runs fix-ups in ordered batches, each batch on its own thread pool, and then collects, per
 * container, the names of fix-ups that ended with a runtime error. setup sorts the fix-ups with
 * FixupTriggerComparator and splits the sorted list into batches of neighbours that compare equal;
 * it also resets the shared latch and job counter to the fix-up count. execute then runs the
 * batches one after another, each waiting for all its tasks before the next starts. stopNow may
 * come from another thread and reaches a running batch through the volatile flag and executor
 * fields. setup must run before execute, since execute only walks the batches setup built.
 */
package oracle.upgrade.commons.dbinspector.orchestration.exec.fixups;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.FixupTriggerComparator;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

public class FixUpsRunner implements Stoppable {

  public FixUpsRunner(UpgradeConfig uc, WLatch latch, AtomicLong totalJobs, UpgLogger logger, Stage stage) {
    this.logger = logger;
    this.latch = latch;
    this.totalJobs = totalJobs;
    this.uc = uc;
    this.stage = stage;
  }

  /**
   * A second call adds to the batches already built, so the size check below throws unless the
   * earlier list was empty.
   */
  public void setup(List<FixUpTrigger> fixUpsToRun) {

    final FixupTriggerComparator fixupComparator = new FixupTriggerComparator(uc, stage);
    final List<FixUpTrigger> sortedFixups = fixUpsToRun.stream()
            .sorted(fixupComparator).collect(Collectors.toList());

    // Consecutive fixups that compare equal go into the same batch
    List<FixUpTrigger> batch = null;
    // Example: sorted A, B, C where A and B compare equal and C differs gives the batches [A, B]
    // and [C]; an empty input gives no batch at all.
    for (int i = 0; i < sortedFixups.size(); i++) {
      final FixUpTrigger thisFixup = sortedFixups.get(i);
      final FixUpTrigger previousFixup = i > 0 ? sortedFixups.get(i - 1) : null;
      // Only the previous neighbour is compared, so grouping relies on the sort placing equal
      // fix-ups next to each other.
      final boolean newBatch = (previousFixup == null || fixupComparator.compare(thisFixup, previousFixup) != 0);
      if (newBatch) {
        if (batch != null && batch.size() > 0) {
          fixupBatches.add(new FixupBatch(batch));
        }
        batch = new ArrayList<>();
      }
      batch.add(thisFixup);
    }
    if (batch != null && batch.size() > 0) {
      fixupBatches.add(new FixupBatch(batch));
    }

    // Sanity check, then report it
    long totalBatchSize = fixupBatches.stream()
            .map(FixupBatch::getFixups).mapToInt(List::size).sum();
    // Every input fix-up must land in exactly one batch.
    if (totalBatchSize != fixUpsToRun.size()) {
      throw new IllegalStateException();
    }

    StringBuilder sb = new StringBuilder(Constants.NEW_LINE);
    int i = 0;
    for (FixupBatch fixupBatch : fixupBatches) {
      if (fixupBatch.getFixups().size() == 0) {
        continue;
      }
      // The label comes from the first fix-up only, the same one executeBatch reads to choose
      // serial or parallel.
      boolean isSerial = fixupBatch.getFixups().get(0).isSerialFixUp();
      sb.append("Batch #[").append(i++).append("] [")
              .append(isSerial ? "SERIAL" : "PARALLEL").append("]")
              .append(Constants.NEW_LINE);
      fixupBatch.getFixups().forEach(fixup -> sb.append(fixup.toString()).append(Constants.NEW_LINE));
    }

    // With no fix-ups, the latch and job counter below are set to zero.
    if (fixUpsToRun.size() > 0) {
      logger.info(lang.entxt("NFUE_MSG_1", sb.toString()));
    } else {
      logger.info(lang.entxt("NFUE_MSG_2"));
    }

    // Setup the latch and the jobs
    this.latch.reset(fixUpsToRun.size());
    // totalJobs counts the pending fix-ups for progress; execute sets it back to 0 once all
    // batches finish.
    this.totalJobs.set(fixUpsToRun.size());
  }

  /**
   * Each future came from completionService.take(), so it is already complete and get does not
   * block. Failures wrapped in ExecutionException are only logged, so those fix-ups do not appear
   * in the map.
   */
  private void evaluateFixUpsExecution(List<Future<FixupResult>> fixUpsExecutionResults) throws InterruptedException {
    // Here we must evaluate the fix-ups that failed and report them to
    // the final results map
    fixupsWithRuntimeErrors.clear();
    for (Future<FixupResult> fx : fixUpsExecutionResults) {
      try {
        FixupResult fixupResult = fx.get();
        if (fixupResult.isRuntimeError()) {
          String conName = fixupResult.getConName();
          if (!fixupsWithRuntimeErrors.containsKey(conName)) {
            fixupsWithRuntimeErrors.put(conName, new ArrayList<>());
          }
          fixupsWithRuntimeErrors.get(conName).add(fixupResult.getCheckName());
        }
      } catch (ExecutionException e) {
        logger.warn(e.getMessage(), e);
      }
    }
  }

  /**
   * The batch index is passed on as the level shown in parallel thread names.
   */
  private void executeBatches(int threadCount, List<Future<FixupResult>> fixUpsExecutionResults) throws InterruptedException {
    for (int i = 0; i < fixupBatches.size(); i++) {
      executeBatch(threadCount, fixUpsExecutionResults, fixupBatches.get(i).getFixups(), i);
    }
  }

  private void executeBatch(int threadCount, List<Future<FixupResult>> fixUpsExecutionResults,
                            List<FixUpTrigger> fixups, int level) throws InterruptedException {

    // An empty batch or a stop request skips the batch without creating an executor.
    if (fixups.size() == 0 || stopNow) {
      return;
    }

    final FixUpTrigger firstFixup = fixups.get(0);
    final boolean isSerial = firstFixup.isSerialFixUp();
    if (isSerial) {
      String prefix = uc.getSID().toLowerCase() + "-suifx";
      executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(prefix));
      logger.info(lang.entxt("DBUI_FIXUPS_SERIAL", fixups.size()));
    } else {
      String prefix = uc.getSID().toLowerCase() + "-puifxl" + level;
      Function<Integer, Integer> parallelFactorFunc = firstFixup.getParallelFactor();

      // Example: threadCount 8, a factor function returning 4 and a batch of 3 fix-ups gives
      // min(4, 3) = 3 threads.
      int threadsNumber = Math.min(parallelFactorFunc.apply(threadCount), fixups.size());
      executor = Executors.newFixedThreadPool(threadsNumber, Utilities.threadPoolFactory(prefix));
      logger.info(lang.entxt("DBUI_FIXUPS_PARALLEL", fixups.size(), threadsNumber, level));
    }
    // A stop that arrived before the executor field was set would not have shut it down, so the
    // flag is checked again.
    if (stopNow) {
      executor.shutdownNow();
      return;
    }
    // The completion service returns futures in finish order, so results are added in that order,
    // not in submission order.
    CompletionService<FixupResult> completionService = new ExecutorCompletionService<>(executor);

    for (FixUpTrigger fx : fixups) {
      completionService.submit(fx);
    }
    try {
      // Taking exactly one future per submitted fix-up blocks until the whole batch is done, which
      // keeps batches strictly sequential.
      for (int i = 0; i < fixups.size(); i++) {
        fixUpsExecutionResults.add(completionService.take());
      }
    } finally {
      // The threads are released even if take is interrupted; shutdown lets tasks that are still
      // running finish.
      executor.shutdown();
    }
  }

  /**
   * After a stop, the method returns before evaluation, so the error map keeps whatever a previous
   * run left in it.
   */
  public void execute(int threadCount) throws InterruptedException {
    if (stopNow) {
      return;
    }

    final List<Future<FixupResult>> fixUpsExecutionResults = new ArrayList<>();

    executeBatches(threadCount, fixUpsExecutionResults);

    if (stopNow) {
      return;
    }

    totalJobs.set(0);
    evaluateFixUpsExecution(fixUpsExecutionResults);
  }

  /**
   * Interrupts the tasks of the current batch; any later batches are skipped by the flag check in
   * executeBatch.
   */
  @Override
  public final void stopNow() {
    this.stopNow = true;
    if (executor != null) {
      this.executor.shutdownNow();
      logger.info(lang.entxt("DBUI_DETAIL1", executor.isShutdown()));
      logger.info(lang.entxt("DBUI_DETAIL2", executor.isTerminated()));
    }
  }

  public final void setParallelLatch(WLatch pFxLatch) {
    this.pFxLatch = pFxLatch;
  }

  public final void setSerialLatch(WLatch sFxLatch) {
    this.sFxLatch = sFxLatch;
  }

  /**
   * Returns the live map rather than a copy; it is refilled on each completed execute.
   */
  public final Map<String, List<String>> getFixupsWithRuntimeErrors() {
    return fixupsWithRuntimeErrors;
  }

  // Internal stuff
  // Logger
  private final UpgLogger logger;
  // Progress tracking
  private final WLatch latch;
  private final AtomicLong totalJobs;
  // Config
  private final UpgradeConfig uc;
  // DBI Stage
  private final Stage stage;
  // Flags
  protected volatile boolean stopNow = false;
  // Executors
  protected volatile ExecutorService executor = null;

  private final List<FixupBatch> fixupBatches = new ArrayList<>();
  private final Language lang = Language.getInstance();

  // Results
  private final Map<String, List<String>> fixupsWithRuntimeErrors = new ConcurrentHashMap<>();
  private WLatch pFxLatch = null;
  private WLatch sFxLatch = null;

}
