/*
 * Builds the post-fixups plan: after the no-op SETUP it runs POSTCHECKS and then POSTFIXUPS. There
 * are no dispatcher steps, so all three stages appear in the logged queue.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import static oracle.upgrade.commons.pojos.tracing.Stage.*;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class PostUpgrade extends JobDefinitionCreator {
    public PostUpgrade(UpgradeConfig uc, Job job, UpgLogger logger) {
        super(uc, job, logger);
    }

    @Override
    public AutoUpgDefinition getDefinition() {
        // Neither the work option nor the platform changes this plan.
        return new JobBuilder(this, logger)
                .addAutoUpgradeStage(POSTCHECKS)
                .addAutoUpgradeStage(POSTFIXUPS)
                .create();
    }
}
