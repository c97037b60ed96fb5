/*
 * Drives the post-upgrade stage of a job. It picks the workflow for the job's work option, runs
 * each step in order and reports progress and status through the BackBone job tracking. The
 * constructor builds and assembles the AfterUpgFlow, and runPostActions wraps the driver and turns
 * its outcome into a return code. upgPostActionsDriver runs every step even after a failure and
 * keeps the first exception. Each step's report comes back through getDetails and getENDetails and
 * is joined for the logs and the status update.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.nio.charset.MalformedInputException;
import java.util.Arrays;

import oracle.upgrade.autoupgrade.postupgrade.flows.AfterUpgFlow;
import oracle.upgrade.autoupgrade.postupgrade.flows.NonCDB20Flow;
import oracle.upgrade.autoupgrade.postupgrade.flows.NonCDBFlow;
import oracle.upgrade.autoupgrade.postupgrade.flows.NormalDeploy;
import oracle.upgrade.autoupgrade.postupgrade.flows.UnplugPlugFlow;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressStatus;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class PostActions extends BackBone {

    /**
     * Shared outcome of a post-upgrade step: PENDING until the step runs, then SUCCESS or FAILURE.
     */
    public enum PostStatus {
        PENDING, SUCCESS, FAILURE
    }

    private final Language lang;
    private final String sid;
    private final UpgLogger logger;
    /**
     * Path of the job's user log, pointed to in the failure reason shown to the user.
     */
    private final String dispUserLog;
    private final AfterUpgFlow afterUpgFlow;

    public PostActions(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        this.lang = Language.getInstance();
        // Set first because getJob below depends on it.
        setJobId(jobId);
        this.logger = logger;
        sid = upgcfg.getSID();

        WorkOption workOption = upgcfg.getWorkOption();
        // normal and proactiveFixups share NormalDeploy. Any other option is logged and aborts
        // construction with IllegalStateException.
        switch (workOption) {
            case normal:
            case proactiveFixups:
                afterUpgFlow = new NormalDeploy(getJob(), upgcfg, logger);
                break;
            case noncdb20:
                afterUpgFlow = new NonCDB20Flow(getJob(), upgcfg, logger);
                break;
            case noncdb2pdb:
                afterUpgFlow = new NonCDBFlow(upgcfg, logger);
                break;
            case unplugPlug:
                afterUpgFlow = new UnplugPlugFlow(getJob(), upgcfg, logger);
                break;
            default:
                logger.info(lang.entxt("PA_M1", workOption.name()));
                throw new IllegalStateException();
        }
        // Builds the step list that getSteps returns; the driver relies on this having been done
        // here.
        afterUpgFlow.assembleWorkflow();
        // The file autoupgrade_ plus the job's log extension plus _user.log, inside the job
        // directory.
        dispUserLog = upgcfg.path(Directories.JOB_DIRECTORY.name()) + Constants.FILE_SEP
                + "autoupgrade_" + getJob().getLogExtension() + "_user.log";
        logger.info(Constants.NEW_LINE
                + lang.entxt("DBNAME") + sid + Constants.NEW_LINE
                + lang.entxt("SID") + upgcfg.getSID() + Constants.NEW_LINE
                + lang.entxt("SRCHOME") + upgcfg.getSourceHome() + Constants.NEW_LINE
                + lang.entxt("TGTHOME") + upgcfg.getTargetHome() + Constants.NEW_LINE);

    }

    /**
     * Returns 0 when every step succeeded and 11 when a step threw an AutoUpgException. A failure
     * whose cause is MalformedInputException also logs the malformed network-file message.
     * Exceptions of other types are not caught here.
     */
    int runPostActions() {
        updateAllFields(Stage.POSTUPGRADE, Operation.PREPARING, Status.FINISHED, "");
        logger.info(lang.entxt("START"));
        updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.RUNNING, "");
        int retStat;
        try {
            retStat = upgPostActionsDriver();
        } catch (AutoUpgException e) {
            retStat = 11;
            if (e.getCause() instanceof MalformedInputException) {
            	logger.errorBoth("NETWORKFILES_MALFORMED_INPUT");
            }
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    private int upgPostActionsDriver() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        AutoUpgException firstException = null;

        // Kept as a double so the division below is not integer division.
        double stepsDone = 0;
        // Progress starts at 1 percent before any step runs.
        updateProgressPercentage(1);
        for (PostUpgradeStep step : afterUpgFlow.getSteps()) {
            logger.info(lang.entxt("POST_UPGRADE_CLASS", step.getClass().getName()));
            try {
                updateMessage(step.getMessage());
                step.executeStep();
                addProgressEvent(ProgressStatus.FINISHED, step.getMessage());
            } catch (AutoUpgException e) {
                // Only the first failure is kept and later rethrown; the remaining steps still
                // run.
                if (firstException == null) {
                    firstException = e;
                }
                addProgressEvent(ProgressStatus.ERROR, e.getMessage());
            } finally {
                stepsDone++;
                // Example: with 4 steps, after the third step stepsDone is 3 and progress becomes
                // (3/4)*100 = 75.
                updateProgressPercentage((int) ((stepsDone / afterUpgFlow.getSteps().size()) * 100));
                // Refreshes the combined details after every step, so finished steps show their
                // result while later ones still show PENDING.
                updateDetails(getDetails());
            }
        }

        updateMessage("");
        // Writes the final status before rethrowing, so the job record is updated on failure too.
        writeStatusLog(firstException);

        if (firstException != null) {
            String msgeng = lang.entxt("POST_UPGRADE_EXCEPTION", sid);
            String msgloc = lang.txt("POST_UPGRADE_EXCEPTION", sid);
            logger.error(msgeng, firstException, msgloc);
            logger.error(getENDetails(), getDetails());
            // Rethrown to runPostActions, which maps it to return code 11.
            throw firstException;
        }
        logger.info(getENDetails(), getDetails());
        logger.info(lang.entxt("STOP"));
        return 0;
    }

    /**
     * Joins each step's English report with blank lines between them; getDetails does the same
     * with the localized text.
     */
    private String getENDetails() {
        StringBuilder details = new StringBuilder();
        for (PostUpgradeStep step : afterUpgFlow.getSteps()) {
            details.append(step.getENDetails()).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        }
        return details.toString();
    }

    private String getDetails() {
        StringBuilder details = new StringBuilder();
        for (PostUpgradeStep step : afterUpgFlow.getSteps()) {
            details.append(step.getDetails()).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        }
        return details.toString();
    }

    private void writeStatusLog(AutoUpgException exception) {
        if (exception == null) {
            String msgeng = lang.entxt("RETURN_SUCCESS");
            String msgloc = lang.txt("RETURN_SUCCESS");
            logger.info(msgeng, msgloc);
            updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, msgloc);
            updateProgressStatusSuccess();
        } else {
            String errorMessage;
            // A null or empty message falls back to the stack trace as text, so the error detail
            // is never blank.
            if (exception.getMessage() == null || exception.getMessage().equals("")) {
                errorMessage = Arrays.toString(exception.getStackTrace());
            } else {
                errorMessage = exception.getMessage();
            }
            String msgeng = lang.entxt("RETURN_ERROR") + Constants.NEW_LINE + Constants.NEW_LINE + getENDetails();
            String msgloc = lang.txt("RETURN_ERROR") + Constants.NEW_LINE + Constants.NEW_LINE + getDetails();
            logger.error(msgeng, msgloc);
            updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, msgloc);
            // Marks the stage as finished with an error, with a reason that points the user to
            // dispUserLog.
            updateProgressStatusError(
                    msgloc,
                    lang.txt("POSTUPG_REASON", lang.txt("FAILED"), "[" + dispUserLog + "]"),
                    lang.txt("MANUAL"), exception.getMessage(), true, errorMessage
            );
        }
    }
}
