/*
 * Runs one check's fixup for one container as a Callable. The fixup is skipped and reported as
 * FINISHED when a previous success is recorded and the check allows skipping, or when presentInDb
 * now reports success. Otherwise, checks in EXCLUSIVE mode hold the container's semaphore around
 * executeFixUp. That method queues a STARTED placeholder, runs runFix, sends progress events and
 * then swaps in the real result. Whatever the path, the finally block counts down the overall
 * latch and either the serial or the parallel latch once. The package-level getters give
 * FixupTriggerComparator the weight, root order and serial flag it sorts by.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

import oracle.upgrade.autoupgrade.utils.pojos.ProgressEventType;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * A trigger to execute a fixUp
 */
public class FixUpTrigger implements Callable<FixupResult> {

    private final Language lang = Language.getInstance();
    private final Check check;
    private final String oh;
    private final String conName;
    private final UpgLogger localLogger;
    private final UpgLogger logger;
    private final WLatch latch;
    private final WLatch sFxLatch;
    private final WLatch pFxLatch;
    /**
     * Keyed by container name; an EXCLUSIVE check needs an entry for its container, since a
     * missing one makes acquire throw NullPointerException, which the catch in call turns into an
     * error result.
     */
    private final Map<String, Semaphore> mutexes;
    private final Multimap<String, FixupResult> fixupsQueue;

    public FixUpTrigger(final Check check, final String oh, final String conName,
                        final UpgLogger logger,
                        final WLatch latch, final WLatch sFxLatch, final WLatch pFxLatch,
                        final Map<String, Semaphore> mutexes,
                        final Multimap<String, FixupResult> fixupsQueue) {
        this.check = check;
        this.oh = oh;
        this.conName = conName;
        this.localLogger = check.getLogger();
        this.logger = logger;
        this.latch = latch;
        this.sFxLatch = sFxLatch;
        this.pFxLatch = pFxLatch;
        this.mutexes = mutexes;
        this.fixupsQueue = fixupsQueue;
    }

    @Override
    public FixupResult call() {
        logger.info(lang.entxt("DBUI_FIXUP_START", check.getCheckName(), conName));
        try {
            boolean skipFixup = false;
            // The recorded-success shortcut applies only when both the job history and the check's
            // own flag agree; otherwise the check is run again, and a successful result means
            // nothing needs fixing.
            if (Check.CheckUtils.fixupWasSuccessful(check.getJob(), this.check.getClass(), conName)
                    && check.skipFixupIfPreviouslySuccessful) {
                skipFixup = true;
                logger.info(lang.entxt("DBUI_SKIPPING_FIXUP_ALREADY_COMPLETE",
                        check.getCheckName(), conName));
            } else {
                ResultGear resultGear = check.presentInDb(oh, conName);
                if (resultGear.isSuccessful()) {
                    skipFixup = true;
                    logger.info(lang.entxt("DBUI_SKIPPING_FIXUP",
                            check.getCheckName(), conName));
                }
            }
            // A skipped fixup returns a new FINISHED result that is never put into fixupsQueue and
            // sends no fixup progress events.
            if (skipFixup) {
                final FixupResult fixupResult = new FixupResult(conName, check.getCheckName(), "STARTED");
                fixupResult.setStatus("FINISHED");
                return fixupResult;
            }
            if (check.getMutexMode() == Check.ExecutionMode.EXCLUSIVE) {
                long startWait = System.currentTimeMillis();
                final Semaphore mutex = mutexes.get(conName);
                // Blocks until the container's semaphore is free, which serializes EXCLUSIVE
                // fixups per container; the wait is logged in whole seconds, so 2500 ms shows as
                // 2.
                mutex.acquire();
                long waitSeconds = (System.currentTimeMillis() - startWait) / 1000;
                logger.info(lang.entxt("DBUI_2", check.getCheckName(),
                        waitSeconds, conName));
                FixupResult result;
                try {
                    result = executeFixUp();
                } finally {
                    // Released in finally so that anything thrown out of executeFixUp cannot leave
                    // the container's semaphore held.
                    mutex.release();
                }
                return result;
            } else {
                return executeFixUp();
            }
        } catch (Exception e) {
            // Reached for failures in the skip test or the semaphore wait, including an interrupt
            // during acquire; this error result is returned but not added to fixupsQueue.
            final FixupResult errorResult = new FixupResult(conName, check.getCheckName(), "STARTED");
            errorResult.setRuntimeError(e);
            errorResult.setStatus("FINISHED");
            localLogger.error(lang.entxt("DBUI_FIXUP_STARTING_ERROR", check.getCheckName(),
                    conName, lang.entxt("DBUI_RUNTIME_ERR")), e,
                    lang.txt("DBUI_FIXUP_STARTING_ERROR", check.getCheckName(),
                            conName, lang.txt("DBUI_RUNTIME_ERR")));
            return errorResult;
        } finally {
            // Every trigger decrements latch and exactly one of sFxLatch or pFxLatch, chosen by
            // isSerialFixUp, so each latch's count must match the number of triggers of that kind.
            this.latch.countDown();
            if (check.isSerialFixUp()) {
                this.sFxLatch.countDown();
            } else {
                this.pFxLatch.countDown();
            }
        }
    }

    /**
     * Executes the fixup and returns its result, which is always FINISHED; an exception from
     * runFix becomes a runtime error on the queued placeholder instead of propagating.
     */
    private FixupResult executeFixUp() {
        long startFix = System.currentTimeMillis();
        check.updateCheckFixupProgress(ProgressEventType.FIXUPSTART, conName, check.getCheckName());
        FixupResult fixupResult;
        final FixupResult pendingResult = new FixupResult(conName, check.getCheckName(), "STARTED");
        fixupsQueue.put(conName, pendingResult);
        LocalDateTime startsTime = LocalDateTime.now();
        try {
            // The Action is fetched only to describe the fixup in the log; the fix itself is
            // carried out by runFix.
            Action fx = check.fixUpCode(oh, conName, false);
            String fixCode;
            if (fx.getType() == Action.Type.JAVA) {
                fixCode = lang.entxt("DBUI_JAVA_BASED_FIXUP");
            } else {
                fixCode = fx.getCode();
            }
            localLogger.info(lang.entxt("DBUI_RUNNING_FIX", check.getCheckName(), conName,
                    fx.getType(), fixCode));
            fixupResult = check.runFix(this.oh, conName);
            fixupResult.setStartsTime(startsTime);
        } catch (Exception e) {
            localLogger.error(lang.entxt("DBUI_FIXUP_ERROR", check.getCheckName(),
                        conName, lang.entxt("DBUI_RUNTIME_ERR")), e,
                    lang.txt("DBUI_FIXUP_ERROR", check.getCheckName(),
                    conName, lang.txt("DBUI_RUNTIME_ERR")));
            // As in CheckTrigger, the queued placeholder becomes the error result, so no swap
            // happens below.
            fixupResult = pendingResult;
            fixupResult.setRuntimeError(e);
            fixupResult.setStartsTime(startsTime);
        }

        final String fixupResultMsg;
        // On a runtime error the FIXUPEXECUTIONERROR event carries the same message that is
        // logged; otherwise FIXUPFINSH is sent.
        if (fixupResult.isRuntimeError()) {
            fixupResultMsg = lang.entxt("DBUI_RUNTIME_ERR");
            localLogger.error(lang.entxt("DBUI_XXCHECK", this.conName,
                    this.check.getCheckName(), this.check.getSeverity(), fixupResult.getErrorMessage()));
            check.updateCheckFixupProgress(ProgressEventType.FIXUPEXECUTIONERROR,
                    conName, check.getCheckName(),
                    lang.entxt("DBUI_XXCHECK", this.conName,
                            this.check.getCheckName(), this.check.getSeverity(), fixupResult.getErrorMessage()));
        } else {
            fixupResultMsg = lang.entxt("DBUI_FIXUP_SUCCESSFUL");
            check.updateCheckFixupProgress(ProgressEventType.FIXUPFINSH,
                                conName, check.getCheckName());
        }
        localLogger.info(lang.entxt("DBUI_FIXUP_FINISH",
                check.getCheckName(), conName, fixupResultMsg));
        fixupResult.setStatus("FINISHED");

        // Identity comparison: the placeholder is replaced only when runFix returned its own
        // result object.
        if (pendingResult != fixupResult) {
            fixupsQueue.remove(conName, pendingResult);
            fixupsQueue.put(conName, fixupResult);
        }
        long endFix = System.currentTimeMillis();
        // Elapsed time is measured from before the placeholder was queued and reported in whole
        // seconds.
        final String elapsedMsg = lang.entxt("DBUI_1", check.getCheckName(),
                (endFix - startFix) / 1000, conName);
        logger.info(elapsedMsg);

        return fixupResult;
    }

    public boolean isSerialFixUp() {
        return check.isSerialFixUp();
    }

    byte getWeight() {
        return check.getWeight();
    }

    Check.RootOrder getRootOrder() {
        return check.getRootOrder();
    }

    public String getConName() {
        return conName;
    }

    /**
     * Returns the check's parallelFactor function as is.
     */
    public Function<Integer, Integer> getParallelFactor() {
        return check.parallelFactor;
    }

    @Override
    public String toString() {
        return conName + "|" +
                check.getCheckName();
    }
}
