/*
 * Turns requested fixup entries into FixUpTrigger objects per container, runs them through an
 * injected FixUpsRunner and appends any fixups that hit runtime errors to a failed-fixups file
 * under logsBase. The factory owns two fixup latches and a mutex map and hands the same instances
 * to the runner and to every trigger, together with the overall latch and the results queue.
 * setFixUpsRunner must precede setup and executeFixUps, setMutexMaker must precede prepareMutexes,
 * and calculateThreadsToUse must precede executeFixUps or one thread is used. Only the PREFIXUPS
 * and POSTFIXUPS stages are accepted.
 */
package oracle.upgrade.commons.dbinspector.orchestration.factory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.CheckList;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.dbinspector.orchestration.exec.fixups.FixUpsRunner;
import oracle.upgrade.commons.dbinspector.orchestration.threads.FixUpsCalculator;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.IMutexMaker;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

public class FixUpsRunnerFactory implements Stoppable {

    private final Language lang = Language.getInstance();
    private final Map<String, UpgLogger> tmpLogs;
    /**
     * Filled by the mutex maker in prepareMutexes; the same map instance is given to every trigger
     * built by getAllTheFixUpsThatWillRun.
     */
    private final Map<String, Semaphore> mutexes = new HashMap<String, Semaphore>();
    private final UpgradeConfig uc;
    private final File beforeUpgPFile;
    private final File duringUpgPFile;
    private final File afterUpgPFile;
    private final SteadyData steadyData;
    /**
     * Created once per factory and given both to the runner in setFixUpsRunner and to each
     * trigger, so runner and triggers share them.
     */
    private final WLatch pFxLatch = WLatch.newInstance();
    private final WLatch sFxLatch = WLatch.newInstance();
    private final UpgLogger logger;
    private final Multimap<String, FixupResult> fixupsQueue;
    private final String tempDir;
    private final WLatch latch;
    private final FixUpsCalculator calculator;
    private final Stage stage;
    private final String fixupLogPath;

    //pointer to the fixup logs on disk, written at the end of the failed fixups file
    private final String fixupLogPathLogPointer;

    /**
     * Replaced by the calculator's result in calculateThreadsToUse; executeFixUps reads it.
     */
    private int threadCount = 1; //thread count, defaults to one

    /**
     * Null until the setters run; setup and executeFixUps dereference fixUpsRunner, and
     * prepareMutexes dereferences mutexMaker, without a check.
     */
    private FixUpsRunner fixUpsRunner = null;
    private IMutexMaker mutexMaker = null;

    public FixUpsRunnerFactory(Map<String, UpgLogger> tmpLogs, UpgradeConfig uc,
                               File beforeUpgPFile, File duringUpgPFile, File afterUpgPFile,
                               SteadyData steadyData, UpgLogger logger,
                               Multimap<String, FixupResult> fixupsQueue,
                               String tempDir, WLatch latch, Stage stage, String logsBase) {
        this.tmpLogs = Objects.requireNonNull(tmpLogs);
        this.uc = Objects.requireNonNull(uc);
        this.beforeUpgPFile = Objects.requireNonNull(beforeUpgPFile);
        this.duringUpgPFile = Objects.requireNonNull(duringUpgPFile);
        this.afterUpgPFile = Objects.requireNonNull(afterUpgPFile);
        this.steadyData = Objects.requireNonNull(steadyData);
        this.logger = Objects.requireNonNull(logger);
        this.fixupsQueue = Objects.requireNonNull(fixupsQueue);
        this.tempDir = Objects.requireNonNull(tempDir);
        this.latch = Objects.requireNonNull(latch);
        // stage is not null-checked; a null stage fails with a NullPointerException at the stage
        // test below.
        this.calculator = new FixUpsCalculator(uc, logger, stage);
        this.stage = stage;
        // With logsBase "/logs" on a system whose separator is "/", PREFIXUPS gives the file
        // "/logs/failed_prefixups.log" and the pointer "[/logs/prefixups_***.log]". Any stage
        // other than the two fixup stages throws IllegalArgumentException carrying the stage name.
        if (stage.equals(Stage.PREFIXUPS)) {
            this.fixupLogPath = logsBase + File.separator + "failed_prefixups.log";
            this.fixupLogPathLogPointer = "[" + logsBase + File.separator + "prefixups_***.log]";
        } else if (stage.equals(Stage.POSTFIXUPS)) {
            this.fixupLogPath = logsBase + File.separator + "failed_postfixups.log";
            this.fixupLogPathLogPointer = "[" + logsBase + File.separator + "postfixups_***.log]";
        } else {
            throw new IllegalArgumentException(stage.name());
        }
    }

    public void setup(List<FixUpTrigger> allFixUps) {
        this.fixUpsRunner.setup(allFixUps);
    }


    public void executeFixUps() throws InterruptedException {
        // The report runs only after execute returns normally; an InterruptedException propagates
        // and skips it.
        this.fixUpsRunner.execute(this.threadCount);
        reportFixupsWithRuntimeErrors(this.fixUpsRunner.getFixupsWithRuntimeErrors(), this.fixupLogPath);
    }

    //Stoppable
    @Override
    public void stopNow() {
        if (this.fixUpsRunner != null) {
            this.fixUpsRunner.stopNow();
        }
    }

    public void calculateThreadsToUse(int totalFixUps) {
        // The calculator must first be told the total fixup count, and only then yields the thread
        // count.
        calculator.setAllFixUps(totalFixUps);
        this.threadCount = calculator.getThreadCount();
    }

    public void prepareMutexes() {
        this.mutexMaker.prepareMutexes(mutexes, uc, stage);
    }

    public void setFixUpsRunner(FixUpsRunner fixUpsRunner) {
        this.fixUpsRunner = fixUpsRunner;
        // Wiring the latches here means triggers built later with pFxLatch and sFxLatch share them
        // with this runner.
        this.fixUpsRunner.setParallelLatch(pFxLatch);
        this.fixUpsRunner.setSerialLatch(sFxLatch);
    }

    public void setMutexMaker(IMutexMaker mutexMaker) {
        this.mutexMaker = mutexMaker;
    }

    public Map<String, List<String>> getFixupsWithRuntimeErrors() {
        // With no runner set, callers get an empty map instead of null.
        if (this.fixUpsRunner == null) {
            return new HashMap<>();
        }
        return this.fixUpsRunner.getFixupsWithRuntimeErrors();
    }

    /**
     * Builds, for every container, the fixup triggers of the requested entries.
     * The business rules are applied first, then each entry is matched by name
     * against the checks of the container; checks that are not fixable are only logged.
     *
     * @param fixUps the requested {@link FxEntry} list per container
     * @return the fixup triggers that will run
     */
    public List<FixUpTrigger> getAllTheFixUpsThatWillRun(Map<String, List<FxEntry>> fixUps) {
        List<FixUpTrigger> filteredChecks = new ArrayList<>();
        for (Map.Entry<String, List<FxEntry>> entry : fixUps.entrySet()) {
            String conName = entry.getKey();
            // applyBusinessRules adds to and removes from the list stored in the caller's map, so
            // that list must be mutable and is changed in place.
            List<FxEntry> fxEntries = applyBusinessRules(entry.getValue(), conName);
            //build the check list for this container
            ChecksEngine engine = ChecksEngine.newInstance(tmpLogs.get(conName), uc, stage, beforeUpgPFile, duringUpgPFile, afterUpgPFile, steadyData, tempDir);
            CheckList checkList = new CheckList(engine);
            for (FxEntry fxEntry : fxEntries) {
                // is there a check with the same name as the fixup? Then we want it to run.
                for (Check check : checkList.getChecks()) {
                    // Names match ignoring case here, whereas the skip rules in Filters match
                    // exactly; every check with a matching name yields its own trigger.
                    if (!check.getCheckName().equalsIgnoreCase(fxEntry.getCheckName())) continue;
                    // A requested fixup whose check cannot be fixed is only logged at info level
                    // and gets no trigger.
                    if (!check.isFixable()) {
                        logger.info(lang.entxt("DBUI_INVALID_FIXUP_REQUESTED", fxEntry, conName));
                        continue;
                    }
                    //pre-check fixups run from the source home, the rest from the target home
                    String fixUpOracleHome;
                    // Any stage other than PRECHECKS, POSTCHECKS included, takes the target home.
                    if (check.getStage() == Stage.PRECHECKS) {
                        fixUpOracleHome = this.uc.getSourceHome();
                    } else {
                        fixUpOracleHome = this.uc.getTargetHome();
                    }
                    filteredChecks.add(new FixUpTrigger(check, fixUpOracleHome, conName, logger, this.latch, this.sFxLatch, this.pFxLatch, this.mutexes, this.fixupsQueue));
                }
            }
        }
        return filteredChecks;
    }

    /**
     * Adds the PURGE_RECYCLEBIN fixup in pre stages when it is missing, then applies the skip rules.
     */
    private List<FxEntry> applyBusinessRules(List<FxEntry> fxEntries, String conName) {
        this.logger.info(this.lang.entxt("FURF_MSG_1", conName));
        //add purge to fixups!
        FxEntry purge = FxEntry.newInstance("PURGE_RECYCLEBIN", Stage.PRECHECKS, true, FxRun.YES, Check.Severity.ERROR.name());
        boolean checkPresent = fxEntries.stream()
                .anyMatch(fxEntry -> fxEntry.getCheckName().equals(purge.getCheckName()));
        // It is added only in a pre stage and only when no entry has exactly that name. Because
        // the skip rules run afterwards, a user entry for PURGE_RECYCLEBIN marked SKIP blocks the
        // addition and is then removed, so no purge runs.
        if (!checkPresent && this.stage.isPre()) {
            this.logger.info(lang.entxt("FURF_MSG_2", purge, conName), lang.txt("FURF_MSG_2", purge, conName));
            fxEntries.add(purge);
        }

        //now, apply our skip rules ...
        Filters.fixUpsSkipRules(fxEntries, this.logger, this.uc);

        return fxEntries;
    }

    /**
     * xxFixups maps each container name to the check names whose fixups failed at runtime.
     */
    private void reportFixupsWithRuntimeErrors(Map<String, List<String>> xxFixups, String fixupLogPath) {
        // An empty map produces no warning and leaves the file untouched.
        if (xxFixups.size() == 0) return;
        //the user needs to be made aware of these log entries.
        long failingFixupCount = xxFixups.values().stream().mapToLong(List::size).sum();
        logger.warn(lang.entxt("DBUI_ERROR_FIX_WARN", failingFixupCount, fixupLogPath)
                , lang.txt("DBUI_ERROR_FIX_WARN", failingFixupCount, fixupLogPath));
        this.logger.info(lang.entxt("DBUI_FIX_SUMMARY", fixupLogPath)
                , lang.txt("DBUI_FIX_SUMMARY", fixupLogPath));


        //append the fixups with runtime errors to a separate file; failing to write it only logs a warning

        List<String> fileList;
        File failedFixups = new File(fixupLogPath);
        if (failedFixups.exists()) {
            // Existing lines are read so that a container,checkName pair already in the file is
            // not written again.
            fileList = Utilities.readFileToAry(fixupLogPath);
        } else {
            fileList = new ArrayList<>();
        }
        // The file is opened in append mode, so entries from earlier runs are kept, and the log
        // pointer line is appended on every call, even when no new pair was written.
        try (FileWriter fw = new FileWriter(failedFixups, true)) {
            for (String container : xxFixups.keySet()) {
                for (String checkName : xxFixups.get(container)) {
                    // For example, container PDB1 and check C give the line "PDB1,C".
                    String lineToWrite = container + "," + checkName;
                    //add it to the file unless it is already there.
                    if (!fileList.contains(lineToWrite.trim())) {
                        fw.write(lineToWrite + Constants.NEW_LINE);
                    }
                }
            }

            //when this write-up is complete, add a log pointer.
            fw.write(lang.entxt("DBUI_LOG_POINTER", fixupLogPathLogPointer) + Constants.NEW_LINE);

        } catch (IOException e) {
            // An IOException from opening or writing only logs a warning; executeFixUps still
            // returns normally.
            logger.warn(lang.entxt("DBUI_ERR_CREATING_SUMMARY"));
        }
    }


}
