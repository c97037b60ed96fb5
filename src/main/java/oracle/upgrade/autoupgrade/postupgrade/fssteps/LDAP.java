/*
 * Moves ldap.ora from the source TNS_ADMIN directory to the target one on each RAC node with an
 * atomic move, and records undo actions under the LDAP file id. The local method uses local
 * validation, terraforming and replacement for this database's instance. The remote method uses
 * the cluster versions, bound to the node it receives.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterAtomicTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterAtomicMoveValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalAtomicMoveValidator;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A post-upgrade step which transfers the ldap.ora file to the TNS_ADMIN directory on the target Oracle Home for all
 * instances of RAC.
 */
public class LDAP extends AbstractFSStep {

    public LDAP(UpgradeConfig uc, UpgLogger logger, int jobId) {
        // No subDir is given, so sourceFstabDir and targetFstabDir are the TNS_ADMIN directories
        // themselves.
        super(uc, logger, jobId, NetworkFile.LDAP, uc.getSourceTnsAdminDir(), uc.getTargetTnsAdminDir());
    }

    @Override
    public void copyFileToTargetLocal(Instance instance) {

        logger.infoBoth("START");

        Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new LocalAtomicMoveValidator(uc, logger, sourceFstabDir, targetFstabDir, networkFile))
                .terraformer(new LocalTerraformer(uc, logger, networkFile))
                .fsReplacer(LocalReplacer.newInstanceWithUndoTracking(logger, uc.getInstanceName(), getJob(), networkFile.val()))
                .build();

        orchestrator.processFile();

        logger.infoBoth("END");
    }

    @Override
    public void copyFileToTargetRemote(Instance instance) {

        logger.infoBoth("START");

        Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new ClusterAtomicMoveValidator(logger, sourceFstabDir, targetFstabDir, networkFile, instance))
                .terraformer(new ClusterAtomicTerraformer(uc, logger, networkFile, instance))
                .fsReplacer(ClusterReplacer.newInstanceWithUndoTracking(logger, instance, getJob(), networkFile.val()))
                .build();

        orchestrator.processFile();

        logger.infoBoth("END");
    }
}
