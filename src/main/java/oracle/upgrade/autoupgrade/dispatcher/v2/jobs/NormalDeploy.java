/*
 * Builds the standard deploy plan. The sequence is: optional Windows services step, optional GRP,
 * PREUPGRADE, optional PRECHECKS and PREFIXUPS, DRAIN, DBUPGRADE, the inherited restart dispatcher
 * step, then POSTCHECKS, POSTFIXUPS, POSTUPGRADE and SYSUPDATES.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import static oracle.upgrade.commons.pojos.tracing.Stage.*;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class NormalDeploy extends JobDefinitionCreator {
    public NormalDeploy(UpgradeConfig uc, Job job, UpgLogger logger) {
        super(uc, job, logger);
    }

    @Override
    public AutoUpgDefinition getDefinition() {

        // This flag is computed once and reused for both conditional stages; true keeps PRECHECKS
        // and PREFIXUPS.
        boolean notFastDeploy = !Utilities.useFastDeploy(uc, getJob(), logger);

        logNoRestorationMsg();
        // Example, non-Windows, no restoration, fast deploy: SETUP, PREUPGRADE, DRAIN, DBUPGRADE,
        // DISPATCH, POSTCHECKS, POSTFIXUPS, POSTUPGRADE, SYSUPDATES. That is nine entries, eight
        // of which reach the logged queue.
        return new JobBuilder(this, logger)
                .addDispatcherMethodIf(Constants.IS_WINDOWS, this::windowServicesForDeploy)
                .addAutoUpgradeStageIf(uc.isRestoration(), GRP)
                .addAutoUpgradeStage(PREUPGRADE)
                .addAutoUpgradeStageIf(notFastDeploy, PRECHECKS)
                .addAutoUpgradeStageIf(notFastDeploy, PREFIXUPS)
                .addAutoUpgradeStage(DRAIN)
                .addAutoUpgradeStage(DBUPGRADE)
                .addDispatcherMethod(this::restartDBInNormalModeAfterUpgradeWithDuringPFile)
                .addAutoUpgradeStage(POSTCHECKS)
                .addAutoUpgradeStage(POSTFIXUPS)
                .addAutoUpgradeStage(POSTUPGRADE)
                .addAutoUpgradeStage(SYSUPDATES)
                .create();

    }

}
