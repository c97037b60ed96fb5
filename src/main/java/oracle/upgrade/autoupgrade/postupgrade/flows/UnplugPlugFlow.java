/*
 * Builds the post-upgrade flow for the unplug/plug path. It applies the saved database state, does
 * a final restart, then adds one validation step per pluggable database named in the
 * configuration. The validations come after the restart in list order, and the list stays empty
 * until assembleWorkflow runs.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ValidateNewPDB;
import oracle.upgrade.autoupgrade.postupgrade.FinalRestart;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UnplugPlugFlow extends AfterUpgFlow {
    private final Language lang = Language.getInstance();
    private final Job job;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

    public UnplugPlugFlow(Job job, UpgradeConfig upgcfg, UpgLogger logger) {
        this.logger = logger;
        this.upgcfg = upgcfg;
        this.job = job;
    }

    @Override
    public void assembleWorkflow() {
        postUpgradeSteps.add(getDBStateInstance(upgcfg, logger));
        postUpgradeSteps.add(new FinalRestart(upgcfg, logger, job.getJobId()));
        // Adds one ValidateNewPDB per entry of getPdbList, in list order. For example, two PDBs
        // give four steps in total, and an empty list leaves just the state and restart steps.
        upgcfg.getPdbList().forEach(targetContainer -> {
            // Each step gets its own properties object, tied to this job, this configuration, the
            // current container and the POSTUPGRADE stage.
            NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                    .job(job.getJobId())
                    .logger(logger)
                    .uc(upgcfg)
                    .container(targetContainer)
                    .stage(Stage.POSTUPGRADE)
                    .build();
            postUpgradeSteps.add(new ValidateNewPDB(properties));
        });
    }

    @Override
    public List<PostUpgradeStep> getSteps() {
        return postUpgradeSteps;
    }
}
