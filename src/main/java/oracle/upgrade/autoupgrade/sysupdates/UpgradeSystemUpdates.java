/*
 * Runs the same sequential stage as DeploySystemUpdates, but its queue holds pfile removal
 * followed by Windows service removal and leaves out the RAC setup step.
 */
package oracle.upgrade.autoupgrade.sysupdates;

import oracle.upgrade.autoupgrade.sysupdates.steps.RemovePfilesAfterUpgrade;
import oracle.upgrade.autoupgrade.sysupdates.steps.WindowsServiceRemoval;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UpgradeSystemUpdates extends DeploySystemUpdates {

    public UpgradeSystemUpdates(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId);
    }

    /**
     * Replaces the parent's list instead of extending it, so AfterUpgradeRACSetup is never queued
     * here.
     */
    @Override
    protected void prepareSteps() {
        this.queue.add(
                new RemovePfilesAfterUpgrade(
                        this.uc,
                        this.stageLogger,
                        this.getJob().getJobId()));
        this.queue.add(
                new WindowsServiceRemoval(
                        this.uc,
                        this.stageLogger,
                        this.getJob().getJobId())
        );
    }
}
