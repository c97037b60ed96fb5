/*
 * Builds the standard post-upgrade flow. It updates oratab, optionally handles the network files,
 * then adds context files, database state, DropGRP, compatible update, final spfile, and an
 * optional restart. The two private helpers add to the same list inline, so their steps land at
 * exactly the point where they are called. Configuration decides two things: whether the network
 * steps are skipped and whether the final restart is added.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.postupgrade.CreateFinalSpfile;
import oracle.upgrade.autoupgrade.postupgrade.DropGRP;
import oracle.upgrade.autoupgrade.postupgrade.FinalRestart;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFiles;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.UpdateCompatibleAfterPfile;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.CtxFiles;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.LDAP;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Listener;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oranfstab;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oratab;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class NormalDeploy extends AfterUpgFlow {
    private final Job job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

    public NormalDeploy(Job job, UpgradeConfig uc, UpgLogger logger) {
        this.logger = logger;
        this.uc = uc;
        this.job = job;
    }

    @Override
    public void assembleWorkflow() {
        // Swapping the source entry for the target entry in oratab comes first, ahead of every
        // other step.
        postUpgradeSteps.add(Oratab.replaceSourceWithTarget(job.getJobId(), uc, logger));
        networkFiles();
        postUpgradeSteps.add(new CtxFiles(uc, logger, job.getJobId()));
        postUpgradeSteps.add(this.getDBStateInstance(uc, logger));
        postUpgradeSteps.add(new DropGRP(uc, logger, job.getJobId()));
        postUpgradeSteps.add(new UpdateCompatibleAfterPfile(uc, logger, job.getJobId()));
        postUpgradeSteps.add(new CreateFinalSpfile(uc, logger, job.getJobId()));
        // Step count example: with network files kept and no clusterware resource, the list holds
        // 11 steps. With SKIP and a clusterware resource it holds 6, because the four network
        // steps and the restart are all left out.
        clusterSteps();
    }
    
    private void clusterSteps() {
        // When the database is a clusterware resource, FinalRestart is not added and the flow ends
        // after CreateFinalSpfile.
        if (uc.getRACInfo().isClusterwareResource()) {
            return;
        }
        postUpgradeSteps.add(new FinalRestart(uc, logger, job.getJobId()));
    }
    
    private void networkFiles() { 
        // SKIP logs the target home under POST_UPGRADE_SKIP_NETWORK and adds none of the four
        // network-related steps. Any other option adds all four, in the order shown.
        if (uc.getNetworkFileOption() == NetworkFileOption.SKIP) {
            logger.infoBoth("POST_UPGRADE_SKIP_NETWORK", uc.getTargetHome());
            return;
        }
        postUpgradeSteps.add(NetworkFiles.createInstance(uc, logger, job.getJobId()));
        postUpgradeSteps.add(new Oranfstab(uc, logger, job.getJobId()));
        postUpgradeSteps.add(new LDAP(uc, logger, job.getJobId()));
        postUpgradeSteps.add(new Listener(uc, logger, job.getJobId()));
    }

    @Override
    public List<PostUpgradeStep> getSteps() {
        return postUpgradeSteps;
    }
}
