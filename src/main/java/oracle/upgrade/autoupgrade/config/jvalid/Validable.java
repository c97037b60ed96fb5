package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A validation rule checked against a configuration
 *
 */
public interface Validable {
    /**
     * Whether this check is applicable to current work
     *
     * @param uc    Current running config
     * @param depMode   This is the OP mode under which this config is run
     *
     * @return whether this is applicable to a specific workflow
     */
    boolean appliesTo(UpgradeConfig uc, DeployMode depMode);

    /**
     * The actual validation
     *
     * @param uc    Current running config
     * @param depMode   This is the OP mode under which this config is run
     *
     * @return whether the check passed
     */
    boolean isValidSetup(UpgradeConfig uc, DeployMode depMode);

    /**
     * This is the message that would be displayed if broken rule found during the validation. Optional here because
     * broken rule may not be applicable to a specific setup.
     *
     * @return optional message or Optional.empty()
     */
    Optional<String> getBrokenRuleDetails();

    /**
     * This is the message that would be displayed if broken rule found during the validation. Optional here because
     * broken rule may not be applicable to a specific setup.
     *
     * @return optional message or Optional.empty()
     */
    Optional<String> getBrokenRuleDetailsEN();

    /**
     * This is summary for the validation
     *
     * @return string
     */
    String validationSummary();

    /**
     * Whether processing must stop if this validation failed. True means it must stop
     * otherwise should continue.
     *
     * @return true if processing must stop on failure
     */
    default boolean stopProcessing() {
        return false;
    }
}
