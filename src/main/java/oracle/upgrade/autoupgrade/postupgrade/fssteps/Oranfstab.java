/*
 * Rebuilds oranfstab under the dbs subdirectory of the target Oracle base home on each RAC node by
 * merging the source and target files. The flow matches Listener: validation, terraforming,
 * LinearMerger, OHUpdater and a replacer without undo tracking. Local components handle the local
 * node and cluster ones the others. When the target base configuration is shared,
 * FsStepsUtils.execute stops after the first node in the list.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.LinearMerger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.OHUpdater;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterFilesValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalFilesValidator;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A post-upgrade step which transfers the oranfstab file to the target Oracle Home for all instances of RAC.
 * <p>
 * As we have a merge operation here, the file will be reconstructed from the source and target files.
 */
public class Oranfstab extends AbstractFSStep {

    public Oranfstab(UpgradeConfig uc, UpgLogger logger, int jobId) {
        // With subDir "dbs" the directories resolve to <sourceOrabaseHome>/dbs and
        // <targetOrabaseHome>/dbs, not to TNS_ADMIN.
        super(uc, logger, jobId, NetworkFile.ORANFSTAB, "dbs", uc.getSourceOrabaseHome(), uc.getTargetOrabaseHome());
    }

    @Override
    public void copyFileToTargetLocal(Instance instance) {

        logger.infoBoth("START");

        Orchestrable orchestrator = FsOrchestratorBuilder.newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new LocalFilesValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile))
                .terraformer(new LocalTerraformer(uc, logger, networkFile))
                .merger(new LinearMerger(logger, instance, uc.getUpgradeNode(), getJob(), networkFile.val()))
                .contentUpdater(new OHUpdater(logger, uc, instance))
                .fsReplacer(LocalReplacer.newInstance(logger, uc.getInstanceName()))
                .build();

        orchestrator.processFile();

        logger.infoBoth("END");
    }

    @Override
    public void copyFileToTargetRemote(Instance instance) {

        logger.infoBoth("START");

        Orchestrable orchestrator = FsOrchestratorBuilder.newMergeBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new ClusterFilesValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile, instance))
                .terraformer(new ClusterTerraformer(uc, logger, networkFile, instance))
                .merger(new LinearMerger(logger, instance, uc.getUpgradeNode(), getJob(), networkFile.val()))
                .contentUpdater(new OHUpdater(logger, uc, instance))
                .fsReplacer(ClusterReplacer.newInstance(logger, instance))
                .build();

        orchestrator.processFile();

        logger.infoBoth("END");
    }
}
