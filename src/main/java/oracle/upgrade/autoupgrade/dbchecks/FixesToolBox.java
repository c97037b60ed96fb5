/*
 * Runs the database fixups of one job, in either the pre-fixups or post-fixups stage, and reports
 * how they went. executeFixups loads the fixup list from a checklist and takes the inspector that
 * a ChecksToolBox prepared. It then sets the inspector's log directory and calls startWork, which
 * runs the worker from getActionWorker. Afterwards it scans for fixups that failed at runtime. The
 * report, blocker and status methods all use the inspector assigned in executeFixups.
 * evaluateNonFixables asks the checks toolbox for remaining blockers and either aborts in deploy
 * mode or records the time of a successful run in the job context.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1312;
import oracle.upgrade.autoupgrade.utils.errors.UPG1316;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

class FixesToolBox extends AbstractToolBox {
    private final Language lang = Language.getInstance();
    /**
     * Becomes true only in scanResultsAndPrintExceptions and is never reset, so a later call
     * cannot clear an earlier failure.
     */
    private boolean executionWithErrors = false;
    /**
     * Handed to failedList in setFixupStatus; it stays 0 unless setExecStatus is called first.
     */
    private int execStatus = 0;
    /**
     * Passed as the first argument of updateProgressStatusError when setFixupStatus finds
     * failures.
     */
    private String msgLoc = null;
    private String moduleLoc = null;

    /**
     * Private, so instances come only from the two factories, which fix the stage to PREFIXUPS or
     * POSTFIXUPS.
     */
    private FixesToolBox(int jobId, UpgradeConfig uc, UpgLogger logger, Stage stage) {
        super(logger, uc, stage, jobId);
    }

    static FixesToolBox createPreInstance(int jobId, UpgradeConfig uc, UpgLogger logger) {
        return new FixesToolBox(jobId, uc, logger, Stage.PREFIXUPS);
    }

    static FixesToolBox createPostInstance(int jobId, UpgradeConfig uc, UpgLogger logger) {
        return new FixesToolBox(jobId, uc, logger, Stage.POSTFIXUPS);
    }

    @Override
    Runnable getActionWorker() {
        // An InterruptedException is logged and the thread's interrupt flag is restored. Any other
        // exception is logged and swallowed, so the worker always returns normally; such failures
        // surface later through the inspector's runtime-error map.
        return () -> {
            try {
                logger.info(lang.entxt("FTM_M6", sid));
                updateStatus(Status.RUNNING);
                dbUpgradeInspector.executeFixups(getFixupsList(), stage);
                logger.info(lang.entxt("FTM_M7", sid));
            } catch (InterruptedException e) {
                logger.info(lang.txt("INTERRUPTED_FIXUPS", sid));
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error(lang.entxt("ERROR_FIXUPS"), e, lang.txt("ERROR_FIXUPS"));
            }
        };
    }

    void scanResultsAndPrintExceptions() {
        //Fixups that failed with runtime errors are reported as errors.
        Map<String, List<String>> execErrorsFixup = dbUpgradeInspector.getFixupsWithRuntimeErrors();
        // Each container is paired with each fixup that failed in it. Every pair is logged and
        // printed to stderr, and any single entry marks the whole run as failed.
        for (String conName : execErrorsFixup.keySet()) {
            for (String checkName : execErrorsFixup.get(conName)) {
                logger.errorBoth("FIXUP_WITH_RUNNING_EXCEPTION", conName, getJob().getStageName(), checkName);
                StdUtil.errPrintln(lang.entxt("FIXUP_WITH_RUNNING_EXCEPTION", conName, getJob().getStageName(), checkName));
                executionWithErrors = true;
            }
        }
    }

    boolean isExecutionWithErrors() {
        return executionWithErrors;
    }

    void executeFixups(String logsLocation, String checklistLocation, ChecksToolBox checksToolBox) throws AutoUpgException, JobAbortRequest {
        populateFixUpsList(checklistLocation);
        dbUpgradeInspector = checksToolBox.initialSetup();
        // The interrupt is checked before and after startWork, so an aborted job throws
        // JobAbortRequest without running or scanning fixups.
        if (interrupted) throw new JobAbortRequest();
        logger.info(lang.entxt("EXECUTING_FIXUPS", sid));
        dbUpgradeInspector.setLogsBase(logsLocation);
        startWork();
        if (interrupted) throw new JobAbortRequest();
        scanResultsAndPrintExceptions();
        logger.info(lang.entxt("FINISHED_FIXUPS", sid));
        // UPG1316 is thrown only after the finish message is logged, so the log still records that
        // the run completed.
        if (isExecutionWithErrors()) {
            throw new UPG1316();
        }
    }

    void generateReports() throws AutoUpgException {
        // Reports are built from the inspector's own fixups queue through createFixupsReports.
        if (stage == Stage.PREFIXUPS) {
            ReportAssistant.newPreFixupsAssistant(dbUpgradeInspector.getSteadyData(), dbUpgradeInspector.getFixupsQueue(), uc, logger).createFixupsReports();
        } else {
            ReportAssistant.newPostFixupsAssistant(dbUpgradeInspector.getSteadyData(), dbUpgradeInspector.getFixupsQueue(), uc, logger).createFixupsReports();
        }
    }

    void generateReports(Map<String, List<CheckResult>> fixupsListAfterFixes) throws AutoUpgException {
        // Unlike the no-argument overload, these reports come from the caller's map and use
        // createFixupsCheckReports.
        if (stage == Stage.PREFIXUPS) {
            ReportAssistant.newPreFixupsAssistant(dbUpgradeInspector.getSteadyData(), fixupsListAfterFixes, uc, logger).createFixupsCheckReports();
        } else {
            ReportAssistant.newPostFixupsAssistant(dbUpgradeInspector.getSteadyData(), fixupsListAfterFixes, uc, logger).createFixupsCheckReports();
        }
    }

    void evaluateNonFixables(Map<String, List<CheckResult>> fixupsListAfterFixes, ChecksToolBox checksToolBox) throws UPG1312 {
        List<String> nonFixables = checksToolBox.getPreCheckBlockers(fixupsListAfterFixes);
        // Blockers are joined one per line for the log. Only DEPLOY mode throws UPG1312; in other
        // modes the method returns without recording a success date.
        if (nonFixables.size() > 0) {
            String nonFixableString = String.join(Constants.NEW_LINE, nonFixables);
            logger.error(lang.entxt("FIXUPS_NON_FIXABLE", nonFixableString), lang.txt("FIXUPS_NON_FIXABLE", nonFixableString));
            if (Settings.getInstance().getDepMode() == DeployMode.DEPLOY) {
                throw new UPG1312();
            }
        } else {
            //Add to the context the date of last time fixups where done
            addJobContext(ContextValues.successful_fixups, Utilities.getUtcDate());
        }
    }

    void setFixupStatus() {
        int status = 0;
        // For example, the pre-fixups stage gives the inspector's logs base, then FILE_SEP, then
        // failed_prefixups.log.
        String failedFixUps = dbUpgradeInspector.getLogsBase() + Constants.FILE_SEP;
        if (stage == Stage.PREFIXUPS) {
            failedFixUps += "failed_prefixups.log";
        } else {
            failedFixUps += "failed_postfixups.log";
        }
        String failedFixUpsList = failedList(failedFixUps, execStatus, "");
        // A non-null result from failedList means at least one fixup is listed as failed, so the
        // status becomes 1 and the list is shown in brackets.
        if (failedFixUpsList != null) {
            status = 1;
        } else {
            failedFixUpsList = "";
        }
        if (status == 0) {
            updateProgressStatusSuccess();
        } else {
            updateProgressStatusError(msgLoc,
                    lang.txt("DBFIXUP_REASON", "", lang.txt("FAILED_FIXUPS"), "[" + failedFixUpsList + "]"),
                    lang.txt("MANUAL"),
                    lang.txt("RETURN_ERROR")
                    , false
                    , lang.txt("NONE")
            );
        }
    }

    @Override
    public void stopNow() {
        // The START and END messages wrap the parent's stop logic.
        logger.info(lang.entxt("START"));
        super.stopNow();
        logger.info(lang.entxt("END"));
    }

    void setExecStatus(int execStatus) {
        this.execStatus = execStatus;
    }

    void setMsgLoc(String msgLoc) {
        this.msgLoc = msgLoc;
    }

    void setModuleLoc(String moduleLoc) {
        this.moduleLoc = moduleLoc;
    }
}
