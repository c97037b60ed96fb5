/*
 * Runs a fixed list of operating-system update steps as one stage. prepareSteps fills a FIFO
 * queue, and executeStage drains it in order, logging each step's position and details before
 * running it. The first AutoUpgException ends the stage with error status and a false result.
 * stopNow sets a flag that is checked only after the current step completes, so the running step
 * is never interrupted. Subclasses change the step list by overriding prepareSteps.
 */
package oracle.upgrade.autoupgrade.sysupdates;

import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.sysupdates.steps.AfterUpgradeRACSetup;
import oracle.upgrade.autoupgrade.sysupdates.steps.WindowsServiceRemoval;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UserAbortRequest;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Class to deploy the updates to OS steps only
 */
public class DeploySystemUpdates
        extends BackBone
        implements AutoUpgAction {

    /**
     * Set by stopNow and read only between steps inside executeStage.
     */
    private boolean stop = false;
    protected final UpgLogger stageLogger;
    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    protected final Queue<PostUpgradeStep> queue = new LinkedList<>();

    /**
     * @param uc          Upgrade configuration
     * @param logger      Logger where to write messages
     * @param jobId       Current job being executed
     */
    public DeploySystemUpdates(
            final UpgradeConfig uc,
            final UpgLogger logger,
            final int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.stageLogger = new UpgLoggerBuilder(uc.path(Directories.SYSUPDATES_DIR.name()))
                .newAppender(Directories.SYSUPDATES_DIR.val() + ".log")
                .shareLocalLoggers(logger)
                .shareIncidentLoggers(logger)
                .create();
    }

    /**
     * Steps run in insertion order: Windows service removal first, then RAC setup.
     */
    protected void prepareSteps() {
        this.queue.add(
                new WindowsServiceRemoval(
                        this.uc,
                        this.stageLogger,
                        this.getJob().getJobId()));
        this.queue.add(
                new AfterUpgradeRACSetup(
                        this.uc,
                        this.stageLogger,
                        this.getJob().getJobId()));
    }

    /**
     * @return a boolean stating whether the stage was executed successfully or not
     */
    @Override
    public boolean executeStage() {
        // The queue is filled on every call, so steps left over from an earlier failed run would
        // stay ahead of the newly added ones.
        this.prepareSteps();
        this.stageLogger.info(this.lang.entxt("START"));
        int totalSteps = this.queue.size();
        this.stageLogger.info(this.lang.entxt("AUSU_M1", totalSteps));
        // One-based counter for the AUSU_M2 "step i of n" message; for two steps it logs 1 of 2,
        // then 2 of 2.
        int index = 1;
        while (!this.queue.isEmpty()) {
            PostUpgradeStep currentStageRunning = this.queue.remove();
            String fullStepName = currentStageRunning.getClass().getName();
            // Keeps the simple class name, for example a.b.WindowsServiceRemoval becomes
            // WindowsServiceRemoval; a name with no dot gives index -1 + 1 = 0 and is kept whole.
            String stepName = fullStepName.substring(fullStepName.lastIndexOf(".") + 1);
            this.stageLogger.info(this.lang.entxt("AUSU_M2", index, totalSteps, stepName));
            index++;
            try {
                this.stageLogger.info(currentStageRunning.getENDetails(), currentStageRunning.getDetails());
                currentStageRunning.executeStep();
                this.stageLogger.info(currentStageRunning.getMessage());
                // The stop flag is checked only after a step has finished.
                if (this.stop) {
                    throw new UserAbortRequest();
                }
            } catch (AutoUpgException e) {
                this.stageLogger.error(e.getMessage(), e);
                this.writeStatusError(e, e.getMessage());
                // Returns immediately, so the remaining steps stay in the queue unrun and the
                // status is not set to FINISHED.
                return false;
            }
        }
        this.writeStatusSuccess();
        this.stageLogger.info(this.lang.entxt("END"));
        // Reached only after every queued step has run without an AutoUpgException.
        this.updateStatus(Status.FINISHED);
        return true;
    }

    private void writeStatusSuccess() {
        this.updateProgressStatusSuccess();
    }

    /**
     * The exception message fills both the first and last status fields, and reason is passed
     * through as given.
     */
    private void writeStatusError(Exception aex, String reason) {
        this.updateProgressStatusError(
                aex.getMessage(),
                reason,
                this.lang.txt("NONE"),
                this.lang.txt("NONE"),
                true,
                aex.getMessage());
    }

    @Override
    public void stopNow() {
        this.stageLogger.info(this.lang.entxt("AUSU_M3"));
        this.stop = true;
    }

}
