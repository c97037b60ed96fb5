package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Generic interface for the drain step
 */
public interface DrainStep {

    /**
     * Method that standardize how a step works and that is the call that is
     * performed by the drain.
     *
     * All the logic is captured here to simplify how we work with the stages.
     *
     * @throws AutoUpgException if the workflow step wants to tell the stage,
     * that something unexpected and irrecoverable occur and the stage should
     * be stopped.
     */
    public void executeStep() throws AutoUpgException;
    
    /**
     * Provides the message of each workflow step.
     *
     * @return the localized message of the workflow step
     */
    public String getMessage();
}
