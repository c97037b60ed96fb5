/*
 * Builds the stage chain for a relocate job that clones, upgrades and converts a non-CDB into a
 * PDB, ending with post checks, post fixups and system updates.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteNonCDBToPDBUnplugRelocate;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Clone, upgrade and convert a non-CDB into a PDB
 */
public class UnplugRelocate extends JobDefinitionCreator {
    public UnplugRelocate(UpgradeConfig uc, Job job, UpgLogger logger) {
        super(uc, job, logger);
    }

    @Override
    public AutoUpgDefinition getDefinition() {
        // Unlike the other stages, NONCDBTOPDB is a generic method, and it runs after DBUPGRADE
        // and before POSTCHECKS.
        return new JobBuilder(this, logger)
                .addAutoUpgradeStage(Stage.CLONEPDB)
                .addAutoUpgradeStage(Stage.DBUPGRADE)
                .addGenericMethod(Stage.NONCDBTOPDB, () -> new ExecuteNonCDBToPDBUnplugRelocate(uc, logger, jobid).executeStage())
                .addAutoUpgradeStage(Stage.POSTCHECKS)
                .addAutoUpgradeStage(Stage.POSTFIXUPS)
                .addAutoUpgradeStage(Stage.SYSUPDATES)
                .create();
    }
}
