/*
 * Runs fixups on the CDB root for one job through a SmartFx that the constructor creates once.
 * executeStage logs START, executes the root fixups and logs END, and returns true unless SmartFx
 * throws. stopNow sends its stop request to that same SmartFx instance, between the same START and
 * END log lines.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbchecks.pc.SmartFx;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecuteSmartPostFx extends BackBone implements AutoUpgAction {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final SmartFx smartFx;

    public ExecuteSmartPostFx(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.logger = logger;
        // SmartFx is built eagerly so that stopNow and executeStage share one instance.
        smartFx = SmartFx.newInstance(jobId, uc, logger);
    }

    @Override
    public boolean executeStage() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        smartFx.executeFixUpsOnCdbRoot();
        logger.info(lang.entxt("END"));
        return true;
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        smartFx.stopNow();
        logger.info(lang.entxt("END"));
    }

}
