/*
 * Drives one upgrade job. The constructor logs job and build details and picks a
 * StandardDispatcher for the deployment mode, and that one dispatcher is reused on every pass.
 * run() executes it in a loop. Success marks the job COMPLETED and FINISHED, and an abort request
 * marks it ABORTED. Other failures go to errorHandling, whose RERUN or ABORT decides whether the
 * loop repeats. After the loop it writes the stage summary and progress JSON, stops the job logger
 * and sets the operation to STOPPED. killSwitch is called separately to stop the dispatcher
 * context and, during DBUPGRADE, report whether the catctl threads have died.
 */
package oracle.upgrade.autoupgrade.dispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherOSHelper;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.StandardDispatcher;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.DispatcherChooser;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.threads.CheckThreads;
import oracle.upgrade.commons.errors.ErrorControl;
import oracle.upgrade.commons.errors.ErrorManagement;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.helpers.JobLogger;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class AutoUpgDispatcher extends AbstractJob {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final UpgLogger globalLogger;
    private final StandardDispatcher dispatcher;
    private final Settings settings;

    public AutoUpgDispatcher(UpgradeConfig upgCfg, int jobid, UpgLogger logger, Settings settings) {
        super();
        setJobId(jobid);
        setName("disp-" + jobid);
        this.settings = settings;
        this.logger = logger;
        this.upgCfg = upgCfg;
        this.globalLogger = settings.getLogger();
        globalLogger.info(lang.entxt("AUD_3", getJob().getJobId(), getJob().getDbname()));
        globalLogger.info(lang.entxt("JM_JOB_UPDATE", getJob().toString()));
        Utilities.printBuildInfo(logger, settings.getBuild());
        logger.info(lang.entxt("AUD_5", upgCfg.getWorkOption()));
        // Chosen once here, so a rerun executes the same dispatcher object again rather than a new
        // one.
        this.dispatcher = DispatcherChooser.getDispatcher(settings.getDepMode(), getJob(), upgCfg, logger);
        new JobLogger(getJob(), upgCfg, logger).log();//log job dependent info
    }

    @Override
    public void run() {
        started = true;
        int executionCount = 1;
        // Seeding with RERUN makes the body run at least once. Each pass then resets to ABORT, so
        // the loop repeats only when errorHandling returns RERUN.
        AutoUpgException.Action action = AutoUpgException.Action.RERUN;
        while (action == AutoUpgException.Action.RERUN) {
            action = AutoUpgException.Action.ABORT;
            // True for passes 1 to 3. If passes 1, 2 and 3 all fail with a rerunnable error, each
            // gets RERUN. Pass 4 then runs with canBeRerun false, so at most four executions
            // happen in total.
            boolean canBeRerun = ((executionCount <= 3));
            // A fresh start needs stage SETUP and a status that is neither ERROR nor ABORTED.
            // Anything else is handled as a resume: PREPARING/RUNNING with error details cleared.
            if (getJob().getStage() == Stage.SETUP && !Arrays.asList(Status.ERROR, Status.ABORTED).contains(getJob().getStatus())) {
                updateMessage(lang.entxt("START"));
                removeJobContext(ContextValues.job_was_restored);
                globalLogger.info(lang.entxt("AUD_1", upgCfg.getDbName(), settings.getDepMode().name()));
                logger.info(lang.entxt("AUD_1", upgCfg.getDbName(), settings.getDepMode().name()));
            } else {
                updateOperationAndStatus(Operation.PREPARING, Status.RUNNING);
                updateErrorDetails("");
                globalLogger.info(lang.entxt("AUD_2", upgCfg.getDbName(), settings.getDepMode().name()));
                logger.info(lang.entxt("AUD_2", upgCfg.getDbName(), settings.getDepMode().name()));
            }
            getJob().setMonitored(Boolean.TRUE);
            try {
                this.dispatcher.executeDispatcher();
                updateStage(Stage.COMPLETED);
                updateStatus(Status.FINISHED);
                setJobEndTime();
                setEndMark();
            } catch (JobAbortRequest jar) {
                logger.warnBoth("ADF_M1", getJob().getJobId());
                updateStatusAndMessage(Status.ABORTED, "");
                updateStatusReport(Status.ABORTED, "", Status.ABORTED.name());
            } catch (AutoUpgException | IllegalArgumentException | IllegalStateException e) {
                logger.errorBoth(e, "DISPATCHER_FAILED_DUE_TO", e.getMessage());
                action = errorHandling(canBeRerun, e);
            } catch (Exception e) {
                globalLogger.errorBoth(e, "EXCEPTION_ERROR");
                logger.errorBoth(e, "EXCEPTION_ERROR");
                action = errorHandling(false, e);
            }
            executionCount++;
        }
        // Reached after every outcome (success, abort or final error), so summary and progress
        // files are always written once.
        globalLogger.info(lang.entxt("ENDING_DISPATCHER", upgCfg.getDbName()));
        DispatcherOSHelper.writeStageSummary(getJob().getJobId(), logger);
        writeProgressJsonFile();
        logger.info(lang.entxt("ENDING_DISPATCHER", upgCfg.getDbName()));
        logger.stopLogger();
        updateOperation(Operation.STOPPED);
    }

    /**
     * Maps the exception to error details through ErrorControl. It returns RERUN only when the
     * error's action is RERUN, the job is not ABORTED and the caller allows a rerun; the job is
     * then put back to EXECUTING/RUNNING. Every other path records ERROR with the message and
     * error code and returns ABORT. If building or reporting the error throws, a generic internal
     * error is recorded instead and ABORT is returned.
     */
    private AutoUpgException.Action errorHandling(boolean canBeRerun, Exception currentException) {
        try {
            ErrorManagement errorHandler = ErrorControl.getErrorManagement(currentException, logger);
            globalLogger.errorBoth(currentException,"AUD_4", getJob().getJobId(), errorHandler.getErrorDetails().getCause());
            logger.errorBoth("AUD_4", getJob().getJobId(), errorHandler.getErrorDetails().getCause());
            String userLoggerFullpath = upgCfg.path(Directories.JOB_DIRECTORY.name());
            oracle.upgrade.commons.pojos.Error error = errorHandler.getErrorDetails();
            String message = errorHandler.getMessage(getJob(), userLoggerFullpath);
            AutoUpgException.Action action = error.getAction();
            String errorCode = error.getError();

            if (action == AutoUpgException.Action.RERUN && getJob().getStatus() != Status.ABORTED) {
                if (canBeRerun) {
                    logger.info(lang.entxt("DISPATCHER_RESUMING", getJob().getJobId(), upgCfg.getDbName()));
                    updateOperationAndStatus(Operation.EXECUTING, Status.RUNNING);
                    return AutoUpgException.Action.RERUN;
                } else {
                    logger.error(lang.entxt("DISPATCHER_TRIED_TO_RESUME_UNSUCCESSFULLY", message, userLoggerFullpath, getJob().getJobId()),
                            lang.txt("DISPATCHER_TRIED_TO_RESUME_UNSUCCESSFULLY", message, userLoggerFullpath, getJob().getJobId()));
                    updateStatusAndMessage(Status.ERROR, errorCode);
                    updateErrorDetails(message);
                    updateStatusReport(Status.ERROR, message, errorCode);
                    return AutoUpgException.Action.ABORT;
                }
            } else {
                logger.error(lang.entxt("DISPATCHER_FAILED_DUE_TO_ABORTING", message, getJob().getJobId(), upgCfg.getDbName()),
                        lang.txt("DISPATCHER_FAILED_DUE_TO_ABORTING", message, getJob().getJobId(), upgCfg.getDbName()));
                // An already ABORTED job keeps that status and is not overwritten with ERROR,
                // though the progress report below still records the error.
                if (getJob().getStatus() != Status.ABORTED) {
                    updateStatusAndMessage(Status.ERROR, errorCode);
                    updateErrorDetails(message);
                }
                updateStatusReport(Status.ERROR, message, errorCode);
                return AutoUpgException.Action.ABORT;
            }
        } catch (Exception e) {
            logger.error(lang.entxt("INTERNAL_ERROR"), lang.txt("INTERNAL_ERROR"));
            updateStatusAndMessage(Status.ERROR, lang.txt("DISPATCHER_INTERNAL_ERROR"));
            updateErrorDetails(lang.txt("INTERNAL_ERROR"));
            updateStatusReport(Status.ERROR, "", lang.txt("INTERNAL_ERROR"));
            return AutoUpgException.Action.ABORT;
        }
    }

    /**
     * Pulses the job and kills the dispatcher context. Only during DBUPGRADE does the result
     * depend on the catctl threads being dead; in any other stage it returns true at once. Any
     * exception is logged as a warning and rethrown.
     */
    public boolean killSwitch() throws Exception {
        try {
            pulse();
            this.dispatcher.killCtx();
            boolean killed;
            if (getJob().getStage() == Stage.DBUPGRADE) {
                List<String> listThreadsIds = new ArrayList<>();
                // Thread ids are stored as "@"-joined strings, so "12@34" gives ["12","34"]. An
                // absent value gives "" and thus a single empty entry in the list.
                listThreadsIds.addAll(Arrays.stream(getJobContext(ContextValues.catctl_threads).orElse("").split("@")).collect(Collectors.toList()));
                listThreadsIds.addAll(Arrays.stream(getJobContext(ContextValues.catctl_monitor_threads).orElse("").split("@")).collect(Collectors.toList()));
                killed = CheckThreads.areDbUpgradThreadsDead(listThreadsIds, logger);
            } else {
                killed = true;
            }
            return killed;
        } catch (Exception e) {
            logger.warn(lang.entxt("DISPATCHER_ABORT_ERROR", getJob().getJobId()), e);
            throw e;
        }

    }

    /**
     * ERROR and ABORTED write an error entry to the progress status with the message and details.
     * Every other status writes a success entry.
     */
    public void updateStatusReport(Status status, String message, String errorDetails) {
        if (status == Status.ERROR || status == Status.ABORTED) {
            //update progressJSON
            updateProgressStatusError("", "", "", message, true,errorDetails);
        } else {
            updateProgressStatusSuccess();
        }
    }
}
