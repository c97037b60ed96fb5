/*
 * Runs the pre-upgrade actions of one job. executeStage builds a fresh AutoUpgPreActions from the
 * stored configuration, logger and job id and runs it, returning true unless it throws. stopNow is
 * empty, so this class gives no way to interrupt a running pre-upgrade. Unlike its sibling stages,
 * the constructor takes the job id first.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.preupgrade.AutoUpgPreActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecutePreupgrade extends BackBone implements AutoUpgAction {
    private final UpgLogger logger;
    private final UpgradeConfig uc;

    public ExecutePreupgrade(int jobId, UpgradeConfig uc, UpgLogger logger) {
        this.setJobId(jobId);
        this.logger = logger;
        this.uc = uc;
    }

    @Override
    public boolean executeStage() throws AutoUpgException {
        AutoUpgPreActions preActions = AutoUpgPreActions.newInstance(uc, logger, getJob().getJobId());
        preActions.runPreActions();
        return true;
    }

    @Override
    public void stopNow() {

    }
}
