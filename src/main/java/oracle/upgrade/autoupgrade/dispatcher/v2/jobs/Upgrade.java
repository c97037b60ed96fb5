/*
 * Builds the stage chain for a plain upgrade job: upgrade, restart in normal mode, post checks and
 * fixups, an optional non-CDB conversion, then system updates.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class Upgrade extends JobDefinitionCreator {
    public Upgrade(UpgradeConfig uc, Job job, UpgLogger logger) {
        super(uc, job, logger);
    }

    @Override
    public AutoUpgDefinition getDefinition() {
        return new JobBuilder(this, logger)
                .addDispatcherMethodIf(Constants.IS_WINDOWS, this::windowsPreviousWork)
                .addAutoUpgradeStage(Stage.DBUPGRADE)
                .addDispatcherMethod(this::restartDBInNormalModeAfterUpgradeWithDuringPFile)
                .addAutoUpgradeStage(Stage.POSTCHECKS)
                .addAutoUpgradeStage(Stage.POSTFIXUPS)
                .addAutoUpgradeStageIf(workOption == WorkOption.noncdb2pdb, Stage.NONCDBTOPDB)
                .addAutoUpgradeStage(Stage.SYSUPDATES)
                .create();
    }
}
