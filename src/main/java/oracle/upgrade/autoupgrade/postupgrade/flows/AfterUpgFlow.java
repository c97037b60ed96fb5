/*
 * Base class for post-upgrade flows. Each subclass fills its own step list in assembleWorkflow and
 * returns that list from getSteps.
 */
package oracle.upgrade.autoupgrade.postupgrade.flows;

import java.util.List;

import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public abstract class AfterUpgFlow {
    
    public abstract void assembleWorkflow();
    
    public abstract List<PostUpgradeStep> getSteps();
    
    /**
     * Loads the saved database state through DBState.deserialize. If that throws
     * IllegalStateException or AutoUpgException, it returns a newly constructed DBState instead,
     * so building the flow never fails at this point.
     */
    protected DBState getDBStateInstance(UpgradeConfig uc, UpgLogger logger) {
        try {
            return DBState.deserialize(logger, uc);
        } catch (IllegalStateException | AutoUpgException e) {
            return new DBState();
        } 
    }
}
