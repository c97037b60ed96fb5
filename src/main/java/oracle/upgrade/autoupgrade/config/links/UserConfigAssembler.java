/*
 * Checks every builder entry in two passes on the first execution and aborts with one
 * ConfigurationError if any entry fails. First a SemanticParser analyzes each prefix; then all
 * parameter values are logged; then a crafter chosen by the deploy mode fills each builder. Errors
 * from a pass are collected per prefix and thrown together before the next pass starts, so
 * crafting never runs on an entry that failed analysis. On later executions the gear just goes to
 * the next link.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SemanticParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.crafter.Crafteable;
import oracle.upgrade.autoupgrade.config.crafter.FullUpgCreator;
import oracle.upgrade.autoupgrade.config.crafter.HalfUpgCreator;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * This class assembles the complete user configuration from the builders specified in the UserConfigFile
 * It only does its work on the first execution.
 */
public class UserConfigAssembler extends CLILink {
    private final Language lang = Language.getInstance();
    private UpgLogger logger;

    @Override
    public void process(SettingsGear gear) {
        // Kept in a field because evaluateErrors logs through it, so it must be set before either
        // evaluateErrors call.
        logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIPPING_LINK", getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(this.getClass().getName());

        Map<String, UpgradeConfigBuilder> map = gear.getBuilderMap();
        Map<String, List<String>> errors = new HashMap<>();

        // Every prefix is analyzed even after one fails, so a single error reports all invalid
        // entries at once.
        for (Map.Entry<String, UpgradeConfigBuilder> e : map.entrySet()) {
            String prefix = e.getKey();
            SemanticParser parser = new SemanticParser(prefix, gear);
            parser.analyze();
            if (!parser.isValid()) {
                errors.put(prefix, parser.errors());
            }
        }

        printParameterValues(gear);
        // Throws if the semantic pass found anything; when it returns, the map is empty and the
        // crafting pass can reuse it.
        evaluateErrors(errors);

        for (Map.Entry<String, UpgradeConfigBuilder> e : map.entrySet()) {
            String prefix = e.getKey();
            UpgradeConfigBuilder builder = e.getValue();

            // A new crafter is made for each entry, so no crafter state carries from one prefix to
            // the next.
            Crafteable crafter = createCrafterForEntry(gear.getDeployMode());
            crafter.craft(prefix, builder, gear);
            if (!crafter.isValid()) {
                errors.put(prefix, crafter.errors());
            }
        }

        evaluateErrors(errors);

        nextLink(gear);
    }

    /**
     * DEPLOY, FIXUPS and ANALYZE get a FullUpgCreator; UPGRADE and POSTFIXUPS get a
     * HalfUpgCreator; any other mode throws IllegalArgumentException.
     */
    private Crafteable createCrafterForEntry(DeployMode option) {
        switch (option) {
            case DEPLOY:
            case FIXUPS:
            case ANALYZE:
                return new FullUpgCreator();
            case UPGRADE:
            case POSTFIXUPS:
                return new HalfUpgCreator();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns quietly on an empty map. Otherwise each prefix goes on its own line, followed by one
     * line per error, and the whole text is thrown. For example, prefix upg1 with two errors gives
     * three lines.
     */
    private void evaluateErrors(Map<String, List<String>> errors) {
        logger.debug("evaluateErrors " + errors.size());

        if (errors.size() == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, List<String>> e : errors.entrySet()) {
            sb.append(e.getKey()).append(System.lineSeparator());
            for (String s : e.getValue()) {
                sb.append(s).append(System.lineSeparator());
            }
        }

        throw new ConfigurationError(sb.toString());
    }

    /**
     * Parameter strings are joined with no separator between them, and one line separator is added
     * at the end before logging at info level.
     */
    private void printParameterValues(SettingsGear gear) {
        StringBuilder sb = new StringBuilder();
        for (ConfigParameter param : gear.getAllParams()) {
            sb.append(param.toString());
        }
        sb.append(System.lineSeparator());
        gear.getLogger().info(sb.toString());
    }
}
