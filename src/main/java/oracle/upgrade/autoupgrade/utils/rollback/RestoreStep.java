package oracle.upgrade.autoupgrade.utils.rollback;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Interface to create multiples instances that will execute a rollback
 * step.
 */
public interface RestoreStep {

    /**
     * Generic method to run specific rollback step.
     */
    void runStep() throws AutoUpgException;
}
