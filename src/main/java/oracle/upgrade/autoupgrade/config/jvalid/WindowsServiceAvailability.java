package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This checks the configured source Windows service exists
 *
 */
public class WindowsServiceAvailability implements Validable {
    private final UpgLogger logger;
    private Language lang = Language.getInstance();

    private String message;
    private String messageEN;

    /**
     * Construct
     *
     * @param logger logger or consoleLogger
     */
    private WindowsServiceAvailability(UpgLogger logger) {

        this.logger = logger;
    }

    /**
     * Instantiate the object
     *
     * @param logger logger or consoleLogger
     *
     * @return this instance
     */
    public static WindowsServiceAvailability newInstance(UpgLogger logger) {
        return new WindowsServiceAvailability(logger);
    }

    /**
     * Whether this check is applicable to current work
     *
     * @param uc Current running config
     * @param depMode This is the OP mode under which this config is run
     *
     * @return whether this broken rule applied
     */
    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        return Constants.IS_WINDOWS &&  (depMode == DeployMode.DEPLOY
                || depMode == DeployMode.UPGRADE);
    }

    /**
     * The actual validation
     *
     * @param uc Current running config
     * @param depMode This is the OP mode under which this config is run
     *
     * @return whether the check passed
     */
    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        Optional<String> sourceService = uc.getSourceService();

        // No service configured, keep going
        if (!sourceService.isPresent()) {

            return true;
        }

        // Check if service exists
        if (WindowsServiceReporter.
                getServiceStatus(uc, logger, sourceService.get()) == WindowsServiceReporter.ServiceState.NON_EXISTENT) {

            // Compose error message
            message = lang.txt("WS_M1",sourceService.get());
            messageEN = lang.entxt("WS_M1",sourceService.get());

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

        return lang.txt("WS_M2");
    }
}
