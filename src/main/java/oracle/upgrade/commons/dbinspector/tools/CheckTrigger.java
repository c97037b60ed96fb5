/*
 * Runs one check against one container as a Callable and records its outcome in a queue shared
 * with other triggers, keyed by container name. A STARTED placeholder result is put into the queue
 * first, so observers of the queue see the check in progress, and then Check.presentInDb does the
 * work. The latch is counted down as soon as presentInDb returns or throws, before the logging and
 * status update that follow. After that the outcome is logged, progress events are sent, the
 * result is marked FINISHED, and the placeholder is swapped for the check's own result object.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.pojos.ProgressEventType;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * A trigger to run checks
 */
public class CheckTrigger implements Callable<ResultGear> {

    private final Language lang = Language.getInstance();
    private final Check check;
    private final String oh;
    private final String conName;
    private final UpgLogger localLogger;
    private final WLatch latch;
    private final Multimap<String, ResultGear> checksQueue;

    public CheckTrigger(final Check check, final String oh, final String conName,
                        final WLatch latch, final Multimap<String, ResultGear> checksQueue) {
        this.check = check;
        this.oh = oh;
        this.conName = conName;
        this.localLogger = check.getLogger();
        this.latch = latch;
        this.checksQueue = checksQueue;
    }

    @Override
    public ResultGear call() {
        check.updateCheckFixupProgress(ProgressEventType.CHECKSTART, conName, check.getCheckName());
        ResultGear statusGear;
        // The placeholder also serves as the result when presentInDb throws, so an error result is
        // already in the queue without a second put.
        final ResultGear pendingGear = new ResultGear(conName, check.getCheckName(), "STARTED");
        checksQueue.put(conName, pendingGear);
        long checkExecutionStart = System.currentTimeMillis();
        try {
            this.localLogger.info(lang.entxt("DBUI_CHECK_RUN_START", check.getCheckName(), conName));
            statusGear = check.presentInDb(oh, conName);
        } catch (Exception e) {
            this.localLogger.error(lang.entxt("DBUI_CHECK_ERROR", check.getCheckName(), conName), e);
            // Reusing the queued placeholder means the identity test further down finds nothing to
            // swap; the start time is passed so the error can carry the elapsed time.
            statusGear = pendingGear;
            statusGear.setExecutionError(e, checkExecutionStart);
        } finally {
            // In finally so that each trigger decrements the latch exactly once, whether the check
            // returned or threw.
            this.latch.countDown();
        }

        String checkResultMsg;
        // Three outcomes are possible: an execution error sends CHECKEXECUTIONERROR, an
        // unsuccessful result sends CHECKFAILED, and a success sends no extra event; CHECKFINSH
        // below is sent in every case.
        if (statusGear.isExecutionError()) {
            checkResultMsg = lang.entxt("DBUI_RUNTIME_ERR");
            localLogger.error(lang.entxt("DBUI_XXCHECK", conName,
                            check.getCheckName(), check.getSeverity(), statusGear.getErrorMessage()));
            check.updateCheckFixupProgress(ProgressEventType.CHECKEXECUTIONERROR, conName, check.getCheckName());
        } else {
            checkResultMsg = (statusGear.isSuccessful() ? lang.entxt("DBUI_CHECK_PASSED") : lang.entxt("DBUI_CHECK_NOT_PASSED"));
            // If a check fails, we report the progress event.
            if (!statusGear.isSuccessful()) {
                check.updateCheckFixupProgress(ProgressEventType.CHECKFAILED, conName, check.getCheckName());
            }
        }
        localLogger.info(lang.entxt("DBUI_CHECK_RUN_FINISH", check.getCheckName(), conName, checkResultMsg));
        statusGear.setStatus("FINISHED");
        check.updateCheckFixupProgress(ProgressEventType.CHECKFINSH, conName, check.getCheckName());

        // Replace the pending gear when the check returned its own result.
        if (pendingGear != statusGear) {
            // Compared by identity: only when presentInDb returned a different object is the
            // placeholder removed and the real result stored under the same container name.
            checksQueue.remove(conName, pendingGear);
            checksQueue.put(conName, statusGear);
        }
        return statusGear;
    }

    @Override
    public String toString() {
        return conName + "|" + check.getCheckName();
    }

    public String getConName() {
        return conName;
    }

    public Check getCheck() {
        return check;
    }
}
