/*
 * The smallest flow, holding only the saved-database-state step. Call assembleWorkflow before
 * getSteps, because the list starts out empty.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class NonCDBFlow extends AfterUpgFlow {

    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    
    public NonCDBFlow(UpgradeConfig upgcfg,UpgLogger logger) {
        this.upgcfg=upgcfg;
        this.logger = logger;
    }
    
    @Override
    public void assembleWorkflow() {
        // Each call adds one more state step, so calling assembleWorkflow twice puts the state
        // step in the list twice.
        postUpgradeSteps.add(getDBStateInstance(upgcfg, logger));
    }

    @Override
    public List<PostUpgradeStep> getSteps() {
        return postUpgradeSteps;
    }
  
}
