/*
 * Builds the stage chain for a job that upgrades a database and then unplugs it. The stages run in
 * the order they are added: Windows service work, preupgrade, checks and fixups, drain, upgrade, a
 * restart, the unplug work, and the post-upgrade stages. The useFastDeploy result decides whether
 * the two pre-upgrade check stages are included.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Deploy unplug on the target Oracle Home.
 */
public class UnplugPlugDeploy extends JobDefinitionCreator {
    public UnplugPlugDeploy(UpgradeConfig uc, Job job, UpgLogger logger) {
        super(uc, job, logger);
    }

    @Override
    public AutoUpgDefinition getDefinition() {
        //PRECHECKS and PREFIXUPS are skipped when fast deploy is used
        boolean notFastDeploy = !Utilities.useFastDeploy(uc,getJob(),logger);
        // The restart with the during-upgrade pfile sits between DBUPGRADE and UNPLUGWORK, so
        // unplug work only starts after the database is back in normal mode; the Windows service
        // entry is added only when Constants.IS_WINDOWS is true.
        return new JobBuilder(this, logger)
                .addDispatcherMethodIf(Constants.IS_WINDOWS, this::windowServicesForDeploy)
                .addAutoUpgradeStage(Stage.PREUPGRADE)
                .addAutoUpgradeStageIf(notFastDeploy, Stage.PRECHECKS)
                .addAutoUpgradeStageIf(notFastDeploy, Stage.PREFIXUPS)
                .addAutoUpgradeStage(Stage.DRAIN)
                .addAutoUpgradeStage(Stage.DBUPGRADE)
                .addDispatcherMethod(this::restartDBInNormalModeAfterUpgradeWithDuringPFile)
                .addAutoUpgradeStage(Stage.UNPLUGWORK)
                .addAutoUpgradeStage(Stage.POSTCHECKS)
                .addAutoUpgradeStage(Stage.POSTFIXUPS)
                .addAutoUpgradeStage(Stage.SYSUPDATES)
                .create();
    }
}
