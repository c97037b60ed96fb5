/*
 * Checks each upgrade configuration entry against a fixed list of setup rules, but only on the
 * first execution. process builds the rules with getValidations. For each entry it asks every rule
 * whether it applies and whether the setup is valid. Broken-rule text is gathered into a localized
 * report and a separate English report. A rule whose stopProcessing is true ends the checks for
 * the current entry only. When the localized report is non-empty, both reports are logged and a
 * ConfigurationError carrying the localized report is thrown.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.jvalid.GLoginValidator;
import oracle.upgrade.autoupgrade.config.jvalid.MissingTemporaryTableSpace;
import oracle.upgrade.autoupgrade.config.jvalid.NonCDBConversion;
import oracle.upgrade.autoupgrade.config.jvalid.NonClusterIntoCluster;
import oracle.upgrade.autoupgrade.config.jvalid.Noncdb2PDBUpgMode;
import oracle.upgrade.autoupgrade.config.jvalid.OpenDbInRightState;
import oracle.upgrade.autoupgrade.config.jvalid.OracleHomeSameOwner;
import oracle.upgrade.autoupgrade.config.jvalid.PDBsAreOpenInRightState;
import oracle.upgrade.autoupgrade.config.jvalid.PendingPlugInViolationsInSourceDB;
import oracle.upgrade.autoupgrade.config.jvalid.RACInstancesRunning;
import oracle.upgrade.autoupgrade.config.jvalid.RemoveRefreshablePdbs;
import oracle.upgrade.autoupgrade.config.jvalid.TargetCDBAvailability;
import oracle.upgrade.autoupgrade.config.jvalid.UnsupportedUpgradeVersion;
import oracle.upgrade.autoupgrade.config.jvalid.Validable;
import oracle.upgrade.autoupgrade.config.jvalid.WindowsServiceAvailability;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class JobRulesValidator extends CLILink {

    @Override
    public void process(SettingsGear gear) {

        final Settings settings = Settings.getInstance();
        final UpgLogger logger = gear.getLogger();
        final StringBuilder reportFindings = new StringBuilder();
        final StringBuilder reportFindingsEN = new StringBuilder();
        final Language lang = Language.getInstance();

        // On later executions the rules are not rerun: the skip is logged and the gear goes
        // straight to nextLink.
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", this.getClass().getName()));
            this.nextLink(gear);
            return;
        }
        // The list is built once and reused for every entry, so each rule instance sees every
        // configuration in turn.
        final List<Validable> validations = getValidations(gear, logger);
        for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
            // List order decides which rule runs first. It matters because a rule with
            // stopProcessing true hides the findings of the rules after it for that entry.
            for (Validable rule : validations) {
                // A rule counts as broken only if it applies to the entry under the deploy mode
                // from Settings and isValidSetup returns false; otherwise it adds nothing.
                if (   !rule.appliesTo(uc, settings.getDepMode())
                    || rule.isValidSetup(uc, settings.getDepMode())) {
                    continue;
                }
                // Each finding becomes '*' plus the summary and a newline, then the optional
                // details, then another newline. The English details go to their own builder
                // without the summary or separators.
                reportFindings.append("*")
                              .append(rule.validationSummary())
                              .append(Constants.NEW_LINE);
                rule.getBrokenRuleDetails()
                    .ifPresent(reportFindings::append);
                rule.getBrokenRuleDetailsEN()
                    .ifPresent(reportFindingsEN::append);
                reportFindings.append(Constants.NEW_LINE);
                // break leaves only the inner loop, so checking goes on with the next
                // configuration entry.
                if (rule.stopProcessing()) {
                    break;
                }
            }
        }
        // Only the localized builder decides failure. For example, one broken rule without English
        // details still throws, and an empty English report is logged.
        if (reportFindings.length() > 0) {
            logger.error(reportFindingsEN.toString(), reportFindings.toString());
            String message = Constants.NEW_LINE
                    + lang.txt("JRV_M1") + Constants.NEW_LINE + Constants.NEW_LINE
                    + reportFindings.toString();
            throw new ConfigurationError(message);
        }
    }

    /**
     * Returns a new list of fourteen freshly created rules on every call; the fixed-size list from
     * Arrays.asList cannot grow or shrink. Rules that take a deploy mode get the mode from the
     * gear here, while process passes the mode from Settings to appliesTo and isValidSetup.
     */
    public static List<Validable> getValidations(final SettingsGear gear,
                                                  final UpgLogger   logger) {

        final DeployMode depMode = gear.getDeployMode();
        return Arrays.asList(
            OracleHomeSameOwner.newInstance(gear),
            Noncdb2PDBUpgMode.newInstance(),
            UnsupportedUpgradeVersion.newInstance(logger),
            NonCDBConversion.newInstance(logger),
            GLoginValidator.newInstance(logger),
            TargetCDBAvailability.newInstance(gear, logger),
            WindowsServiceAvailability.newInstance(logger),
            RACInstancesRunning.newInstance(logger, depMode),
            OpenDbInRightState.newInstance(logger, depMode),
            RemoveRefreshablePdbs.newInstance(logger),
            PDBsAreOpenInRightState.newInstance(logger, depMode),
            PendingPlugInViolationsInSourceDB.newInstance(logger),
            MissingTemporaryTableSpace.newInstance(logger),
            NonClusterIntoCluster.newInstance(logger)
        );

    }

}
