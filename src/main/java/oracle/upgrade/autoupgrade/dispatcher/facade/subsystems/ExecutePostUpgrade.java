/*
 * Runs the post-upgrade actions of one job and records their progress through inherited
 * status-tracking methods. executeStage marks the POSTUPGRADE stage RUNNING, runs the actions,
 * then marks it FINISHED, so FINISHED is written only when the actions return normally. An
 * AutoUpgException is logged and rethrown unchanged. stopNow does nothing.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.postupgrade.AutoUpgPostActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecutePostUpgrade extends BackBone implements AutoUpgAction {
    private final Language lang= Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public ExecutePostUpgrade(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public boolean executeStage() throws AutoUpgException {
        // A new AutoUpgPostActions is built on each call, so no state from an earlier run carries
        // over.
        AutoUpgPostActions postActions = new AutoUpgPostActions(uc, logger, getJob().getJobId());
        try {
            updateAllFields(
                    Stage.POSTUPGRADE,
                    Operation.EXECUTING,
                    Status.RUNNING,
                    uc.getSID());
            logger.info(lang.entxt("STARTING_POSTUPGRADE"));
            postActions.runPostActions();
            updateAllFields(
                    Stage.POSTUPGRADE,
                    Operation.EXECUTING,
                    Status.FINISHED,
                    uc.getSID());
        } catch (AutoUpgException e) {
            // Only AutoUpgException is caught, so unchecked exceptions leave the method without
            // this error line and with the status still RUNNING.
            logger.error(lang.entxt("FINISH_POSTUPGRADE_ERROR", e.toString()), e);
            throw e;
        }
        // Reached only after both status updates and the post actions completed without an
        // exception.
        logger.info(lang.entxt("FINISH_POSTUPGRADE_SUCCESSFULLY"));
        return true;

    }

    @Override
    public void stopNow() {

    }
}
