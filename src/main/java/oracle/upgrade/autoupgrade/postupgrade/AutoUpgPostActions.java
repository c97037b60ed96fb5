/*
 * Runs the post-upgrade stage for one job. It builds a stage logger that writes postupgrade.log in
 * the job's post-upgrade directory and shares the job logger's local and incident loggers. It then
 * runs the PostActions steps, and after them the configured after-action script if one is defined.
 * Whatever happens, the finally block logs END, stops the stage logger and writes the progress
 * JSON file.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1500;
import oracle.upgrade.autoupgrade.utils.errors.UPG1511;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class AutoUpgPostActions extends BackBone {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger jobLogger;
    private final UpgLogger logger;
    private final int jobId;

    public AutoUpgPostActions(UpgradeConfig uc,
                              UpgLogger jobLogger,
                              int jobId) {
        this.jobId = jobId;
        setJobId(jobId);
        this.uc = uc;
        this.jobLogger = jobLogger;
        this.logger = new UpgLoggerBuilder(uc.path(Directories.POSTUPGRADE_DIR.name())).newAppender("postupgrade.log")
                .shareLocalLoggers(jobLogger)
                .shareIncidentLoggers(jobLogger)
                .create();
    }

    public void runPostActions() throws AutoUpgException {
        try {
            jobLogger.info(lang.entxt("START"));
            PostActions postActions = new PostActions(uc, logger, jobId);
            logger.info(lang.entxt("EXECUTING_POSTUPGRADE"));
            int runPostUpgradeActions = postActions.runPostActions();
            // Any nonzero result from the steps counts as failure: it sets the failure message,
            // logs to both loggers and throws UPG1500, so the after-action is skipped.
            if (runPostUpgradeActions != 0) {
                updateMessage(lang.entxt("POSTACTIONS_FAIL"));
                logger.error(lang.entxt("RETURN_ERROR"), lang.entxt("RETURN_ERROR"));
                jobLogger.error(lang.entxt("RETURN_ERROR"),lang.entxt("RETURN_ERROR"));
                throw new UPG1500();
            }
            if (uc.getAfterAction().isUndefined())
                logger.infoBoth("PAM_M1");
            else {
                logger.infoBoth("PAM_M2", uc.getAfterAction().getScript(), uc.getAfterAction().isCritical());
                // The after-action context entry is added in the finally, so it is recorded
                // whether the script finished or threw; an IllegalStateException is rethrown as
                // UPG1511.
                try {
                    ActionsExecutor.runAfterAction(uc, logger);
                } catch (IllegalStateException e) {
                    throw new UPG1511(e);
                } finally {
                    // code that will be still executed
                    addJobContext(RollBackList.AFTER_ACTION_CALLED.name(), "nice");
                }
            }
        } finally {
            jobLogger.info(lang.entxt("END"));
            logger.stopStageLogger();
            writeProgressJsonFile();
        }
    }
}
