package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.SourceDBValidator;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This checks target CDB is accessible and is a CDB
 *
 */
public class TargetCDBAvailability implements Validable {
    private final SettingsGear gear;
    private final UpgLogger logger;
    private String message = null;
    private String messageEN = null;
    private final Language lang = Language.getInstance();

    /**
     * Construct
     *
     * @param gear  This has all configured settings
     */
    private TargetCDBAvailability(SettingsGear gear, UpgLogger logger) {
        this.gear = gear;
        this.logger = logger;
    }

    /**
     * Instantiate the object
     *
     * @param gear  This has all configured settings
     *
     * @return this instance
     */
    public static TargetCDBAvailability newInstance(SettingsGear gear, UpgLogger logger) {
        return new TargetCDBAvailability(gear, logger);
    }

    /**
     * Whether this check is applicable to current work
     *
     * @param uc current configuration
     * @param depMode This is the OP mode under which this config is run
     *
     * @return whether this broken rule applied
     */
    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        return !uc.getTargetCdb().equals("N/A") && (depMode == DeployMode.DEPLOY
                || depMode == DeployMode.UPGRADE);
    }

    /**
     * The actual validation
     *
     * @param uc current configuration
     * @param depMode This is the OP mode under which this config is run
     *
     * @return whether the check passed
     */
    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        String sid = uc.getSID();
        String targetCdb = uc.getTargetCdb();
        String targetVersion = uc.getTargetVersion();

        SourceDBValidator dbValidatorTargetCDB =
                new SourceDBValidator(
                        uc.getTargetHome(), targetCdb,
                        uc.getTargetTnsAdminDir(), uc.getTargetLdapAdminDir(),
                        gear, depMode, logger, true
                );

        logger.debug("validating target CDB database is available for DB ["+sid+"]");

        if (!dbValidatorTargetCDB.getDBUp()) {

            message = lang.txt("TCA_M1",targetCdb,sid);
            messageEN = lang.entxt("TCA_M1",targetCdb,sid);
            return false;
        }

        logger.debug("validating target CDB database is a CDB for DB ["+sid+"]");

        String targetDBIsCDB = dbValidatorTargetCDB.findCDBValue(targetVersion);
        if (targetDBIsCDB == null || targetDBIsCDB.equals("NO")) {

            message = lang.txt("TCA_M2", targetCdb,sid);
            messageEN = lang.entxt("TCA_M2", targetCdb,sid);
            return false;
        }

        for (PDBOptions pdbOptions: uc.getPdbOptionMap().values()){

            String targetPdbName = pdbOptions.getTargetName();
            PdbConversionOption targetPdbCopyOption = pdbOptions.getConversionOption();

            logger.debug("validating that target_pdb_name does not exist in target_cdb for DB ["+sid+"]");

            if (dbValidatorTargetCDB.hasPdb(targetPdbName, targetVersion)) {

                message = lang.txt("TCA_M3",targetCdb,targetPdbName,sid);
                messageEN = lang.entxt("TCA_M3",targetCdb,targetPdbName,sid);
                return false;
            }

            logger.debug("validating that the target DB's system parameters are usable with the specified options for DB ["+sid+"]");

            if (!targetPdbCopyOption.validateTargetCDB(dbValidatorTargetCDB, logger)) {

                message = lang.txt("TCA_M4",targetCdb,sid);
                messageEN = lang.entxt("TCA_M4",targetCdb,sid);
                return false;
            }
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
        return lang.txt("TCA_M6");
    }
}
