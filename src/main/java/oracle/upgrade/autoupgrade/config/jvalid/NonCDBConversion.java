package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * <p>Validates the conversion of a {@code Non-CDB} into a PDB for
 * {@code DeployMode.DEPLOY} operational mode.</p>
 *
 */
public class NonCDBConversion implements Validable {

    private final UpgLogger logger;
    private String message;
    private String messageEN;

    private NonCDBConversion(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * <p>Returns an instance of this class.</p>
     *
     * @param logger logging support
     * @return an instance of this class.
     */
    public static NonCDBConversion newInstance(UpgLogger logger) {
        return new NonCDBConversion(logger);
    }

    /**
     * <p>Applies in {@code DEPLOY} mode.</p>
     *
     * @param uc        associated {@code UpgradeConfig} object
     * @param depMode   active deploy mode
     * @return true if configuration applies to this test; otherwise, false.
     */
    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        return depMode.equals(DeployMode.DEPLOY);
    }

    /**
     * <p>Confirms that a {@code non-CDB} source going to a target of version 20 or
     * later has a target CDB configured.</p>
     *
     * @param uc        associated {@code UpgradeConfig} object
     * @param depMode   active deploy mode
     * @return true if configuration passes the test; otherwise, false.
     */
    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        logger.debug("validating noncdb2cdb rules");
        if (uc.isCdb()) return true;

        // starting with 20 a non-CDB must be plugged into a target CDB
        int targetVersion = Utilities.getMajorVersion(uc.getTargetVersion());
        if (targetVersion <= 19 && uc.getWorkOption() == WorkOption.sameverpdb)
            return true;

        if (targetVersion >= 20 && (!uc.isCdb() && uc.getTargetCdb().equals("N/A"))) {
            message  = uc.getSID() + " "
                    + Language.getInstance().txt("NCC_M1", uc.getSID());
            messageEN  = uc.getSID() + " "
                    + Language.getInstance().entxt("NCC_M1", uc.getSID());
            return false;
        }

        return true;
    }

    /**
     * <p>Returns a message describing why this test did not pass.</p>
     *
     * @return an {@code Optional} with the text describing why this
     * validation did not pass.
     */
    @Override
    public Optional<String> getBrokenRuleDetails() {
        return Optional.ofNullable(message);
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.ofNullable(messageEN);
    }

    /**
     * <p>Returns a summary of the validation.</p>
     *
     * @return a message describing the test
     */
    @Override
    public String validationSummary() {
        return Language.getInstance().txt("NCC_M2");
    }

}
