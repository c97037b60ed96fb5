/*
 * Builds one UpgradeConfig from each prefix's builder on the first execution, logs it, and stores
 * the prefix-to-config map on the gear; later executions skip to the next link. The map is set on
 * the gear only after every builder has built. A build that throws therefore leaves the gear's
 * configs unset and stops the chain before nextLink.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * This class assembles the complete UpgradeConfig from the builders specified in the UserConfigFile
 */
public class UserConfigCrafter extends CLILink {

    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIPPING_LINK", getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(this.getClass().getName());

        // Keyed by the same prefixes as the builder map, so each config can be traced back to its
        // entry in the user file.
        Map<String, UpgradeConfig> upgradeConfigs = new HashMap<>();
        Map<String, UpgradeConfigBuilder> builderMap = gear.getBuilderMap();

        for (Map.Entry<String, UpgradeConfigBuilder> e : builderMap.entrySet()) {
            String prefix = e.getKey();
            UpgradeConfigBuilder builder = e.getValue();
            UpgradeConfig config = builder.build();
            logger.debug(config.getDbName() + " was successfully created");
            upgradeConfigs.put(prefix, config);
            logger.info(lang.entxt("UCM_8", config.getDbName(), config));
            // Logged twice per entry: the English text and the localized text for the same prefix.
            logger.info(lang.entxt("UCM_5", prefix), lang.txt("UCM_5", prefix));
        }

        gear.setUpgradeConfigs(upgradeConfigs);

        nextLink(gear);
    }
}
