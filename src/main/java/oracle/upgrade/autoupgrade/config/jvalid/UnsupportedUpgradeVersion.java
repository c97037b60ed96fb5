package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.errors.UPG1606;
import oracle.upgrade.autoupgrade.utils.errors.UPG1607;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This broken rule checks upgrade version combination
 *
 */
public class UnsupportedUpgradeVersion implements Validable {
    private final UpgLogger logger;
    private String message = null;
    private String messageEN = null;
    private Language lang = Language.getInstance();

    /**
     * The constructor
     */
    private UnsupportedUpgradeVersion(UpgLogger logger) {

        this.logger = logger;
    }

    /**
     * Instantiate the object
     *
     * @return this instance
     */
    public static UnsupportedUpgradeVersion newInstance(UpgLogger logger) {
        return new UnsupportedUpgradeVersion(logger);
    }

    /**
     * Whether this check is applicable to current work
     *
     * @param uc current configuration
     * @param depMode This is the OP mode under which this config is run
     * @return whether this broken rule applied
     */
    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        return (uc.getWorkOption() != WorkOption.unplugRelocate &&
                !depMode.isUpgradeOrPostFixups());
    }

    /**
     * The actual validation
     *
     * @param uc current configuration
     * @return whether the check passed
     */
    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {

        if (uc.getWorkOption() == WorkOption.sameverpdb) {

            return true;
        }

        try {
            logger.debug("validating compatible version");
            Utilities.validateSupportedVersionForTheUpgradeScenario(uc, logger, depMode);

        } catch (UPG1606 | UPG1607 iae) {

            message = uc.getSID() + " " + lang.txt("UTL_9", uc.getSourceVersion(), uc.getTargetVersion());
            messageEN = uc.getSID() + " " + lang.entxt("UTL_9", uc.getSourceVersion(), uc.getTargetVersion());
            return false;
        }

        return true;
    }

    /**
     * This is the message that would be displayed if broken rule found during the validation. Optional here because
     * broken rule may not be applicable to a specific setup.
     *
     * @return optional message or Optional.empty()
     */
    @Override
    public Optional<String> getBrokenRuleDetails() {
        return Optional.ofNullable(message);
    }

    /**
     * This is the message that would be displayed if broken rule found during the validation. Optional here because
     * broken rule may not be applicable to a specific setup.
     *
     * @return optional message or Optional.empty()
     */
    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.ofNullable(messageEN);
    }

    @Override
    public String validationSummary() {

        return lang.txt("UTL_10");
    }

}
