/*
 * Builds a three-step post-upgrade flow: remove the source entry from oratab, apply the saved
 * database state, then do a final restart. Steps keep this insertion order. getSteps returns an
 * empty list until assembleWorkflow has run.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.postupgrade.FinalRestart;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oratab;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class NonCDB20Flow extends AfterUpgFlow {
    private final Job job;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

    public NonCDB20Flow(Job job, UpgradeConfig upgcfg, UpgLogger logger) {
        this.logger = logger;
        this.upgcfg = upgcfg;
        this.job = job;
    }

    @Override
    public void assembleWorkflow() {
        // There is no guard against repeat calls: calling assembleWorkflow twice appends all three
        // steps again, giving six. getSteps returns this same mutable list, not a copy.
        postUpgradeSteps.add(Oratab.removeSourceEntry(job.getJobId(), upgcfg, logger));
        postUpgradeSteps.add(getDBStateInstance(upgcfg, logger));
        postUpgradeSteps.add(new FinalRestart(upgcfg,logger,job.getJobId()));
    }

    @Override
    public List<PostUpgradeStep> getSteps() {
        return postUpgradeSteps;
    }
    
}
