/*
 * Builds the fixups plan: SETUP, then a dispatcher step removing the successful_fixups context
 * entry, then PRECHECKS and PREFIXUPS, then a dispatcher step storing the job context. For
 * sameverpdb it logs the DEH_M3 message and returns only the SETUP stage.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import static oracle.upgrade.commons.pojos.tracing.Stage.*;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.ContextStorage;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class Fixups extends JobDefinitionCreator {
    public Fixups(UpgradeConfig uc, Job job, UpgLogger logger) {
        super(uc, job, logger);
    }

    @Override
    public AutoUpgDefinition getDefinition() {
        if (workOption == WorkOption.sameverpdb) {
            logger.info(lang.entxt("DEH_M3", DeployMode.FIXUPS));
            return new JobBuilder(this, logger).create();
        }
        ContextStorage contextStorage = new ContextStorage(job, uc, logger);
        // The entry is removed before PRECHECKS and PREFIXUPS, and the context is stored after
        // both have run. Both dispatcher steps are hidden from the logged queue, which reads
        // [SETUP, PRECHECKS, PREFIXUPS].
        return new JobBuilder(this, logger)
                .addDispatcherMethod(() -> removeJobContext(ContextValues.successful_fixups))
                .addAutoUpgradeStage(PRECHECKS)
                .addAutoUpgradeStage(PREFIXUPS)
                .addDispatcherMethod(contextStorage::storeContext)
                .create();
    }

}
