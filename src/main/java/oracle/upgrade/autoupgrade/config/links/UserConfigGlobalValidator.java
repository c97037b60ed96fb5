/*
 * Checks the parsed user config file as a whole on the first execution. The parser must exist, and
 * each key of the form prefix.sid defines an entry prefix that may appear only once. No prefix
 * that sets pdbs may give a nested parameter both in plain and container-specific form, and no two
 * prefixes may share the same source home and sid. Each check throws ConfigurationError at its
 * first failure. The prefixes that duplicatePrefixes collects are shared through a field with the
 * later checks and finally stored on the gear as dirty prefixes.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class UserConfigGlobalValidator extends CLILink {
    private final Language lang = Language.getInstance();
    private FileParser parser = null;
    /**
     * Filled by duplicatePrefixes during process; nestedAndNonNestedFormatSamePrefix,
     * uniqueSources and setDirtyPrefixes all read it afterwards.
     */
    final List<String> prefixes = new ArrayList<>();

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(this.getClass().getName());
        parser = gear.getConfigFileParser();

        // Every later check reads from the parser, so without one the invalid-file error is logged
        // and thrown here.
        if (null == parser) {
            logger.error(lang.entxt("UCF_INV_FILE", gear.getUserConfigFile()), lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
            throw new ConfigurationError(lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
        }

        logger.info(lang.entxt("UCF_DEFINITION", String.join(Constants.NEW_LINE, parser.toString())));

        if (gear.isDebug()) {
            StdUtil.println(parser.toString());
        }

        // Must run before the steps below because it fills prefixes, which all of them read.
        duplicatePrefixes(logger, gear);

        // Only prefixes that set pdbs are kept, since only those can have container-specific keys
        // that clash with plain ones.
        List<String> prefixesWithPDBs = prefixes.stream()
                .filter(prefix -> null != parser.getPropertyValue(prefix, ConfigParameters.pdbs.getName()))
                .collect(Collectors.toList());

        List<ConfigParameter> nestedParams = gear.getAllParams().stream()
                .filter(ConfigParameter::isNested)
                .collect(Collectors.toList());

        nestedAndNonNestedFormatSamePrefix(nestedParams, prefixesWithPDBs, logger);
        uniqueSources(prefixes, logger);
        gear.setDirtyPrefixes(prefixes);
        nextLink(gear);
    }

    /**
     * A key counts only if it has a dot and the text after the first dot is exactly the sid
     * parameter name. For example, upg1.sid yields prefix upg1, while upg1.pdbs or a key without a
     * dot is skipped. If no key qualifies, the file defines no entry and UCF_NO_SID is thrown.
     */
    private void duplicatePrefixes(UpgLogger logger, SettingsGear gear) {
        Enumeration<?> properties = parser.getProperties().propertyNames();
        boolean foundSid = false;

        while (properties.hasMoreElements()) {
            String key = (String) properties.nextElement();
            if (key.indexOf(".") < 0 || !key.substring(key.indexOf(".") + 1).equals(ConfigParameters.sid.getName())) {
                continue;
            }
            foundSid = true;

            String prefix = key.substring(0, key.indexOf("."));

            if (prefixes.contains(prefix)) {
                logger.error(lang.entxt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()), lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
                throw new ConfigurationError(lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
            }

            prefixes.add(prefix);
        }

        if (!foundSid) {
            throw new ConfigurationError(lang.txt("UCF_NO_SID", gear.getUserConfigFile()));
        }
    }

    /**
     * The pdbs value is split on commas with no trimming, and each piece is taken as a container
     * name. For each container and each nested parameter, the key prefix.name and the key built
     * from the container-specific name are both looked up. Finding both for one entry throws
     * UCF_M2 naming the two keys.
     */
    private void nestedAndNonNestedFormatSamePrefix(List<ConfigParameter> nestedParams,
                                                    List<String> prefixesWithPDBs,
                                                    UpgLogger logger) {
        for (String prefix : prefixesWithPDBs) {
            String[] containers = parser.getPropertyValue(prefix, ConfigParameters.pdbs.getName()).split(",");

            for (String container : containers) {
                for (ConfigParameter cParameter : nestedParams) {
                    final String key1 = prefix + "." + cParameter.getName();
                    final String key2 = prefix + "." + cParameter.getName(container);

                    boolean key1Found = parser.containsKey(key1);
                    boolean key2Found = parser.containsKey(key2);

                    if (key1Found && key2Found) {
                        logger.error(lang.entxt("UCF_M2", key1, key2), lang.txt("UCF_M2", key1, key2));
                        throw new ConfigurationError(lang.txt("UCF_M2", key1, key2));
                    }
                }
            }
        }
    }

    /**
     * The key is the source home followed directly by the sid; a missing value becomes the text
     * null through string concatenation. For example, two entries with source home /u01/db19 and
     * sid ORCL both give /u01/db19ORCL, and the second one throws UCF_M3.
     */
    private void uniqueSources(List<String> allPrefixes, UpgLogger logger) {
        Set<String> entries = new HashSet<>();

        for (String prefix : allPrefixes) {
            String sourceHome = parser.getPropertyValue(prefix, ConfigParameters.sourceHome.getName());
            String sid = parser.getPropertyValue(prefix, ConfigParameters.sid.getName());
            String entry = sourceHome + sid;
            if (entries.contains(entry)) {
                logger.error(lang.entxt("UCF_M3", sid, sourceHome), lang.txt("UCF_M3", sid, sourceHome));
                throw new ConfigurationError(lang.txt("UCF_M3", sid, sourceHome));
            }
            entries.add(entry);
        }
    }
}
