/*
 * Loads the internal settings file the upgrade tool works from, as a link in the CLILink chain
 * that acts only on the first execution. When the gear names "default", the bundled template
 * resource is written to a fresh file under the config files base and that copy is read. Otherwise
 * the given path is read as is. The file's checksum is recorded on the gear, and every
 * SysParameter must have a value. The fatal-errors setting must be a comma-separated list. The raw
 * values and the split list are then stored on the gear before control passes on.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.CfgPath;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public final class InternalSettingsParser extends CLILink {
    private final Language lang = Language.getInstance();
    /**
     * Anchored pattern for one or more groups of word characters, hyphens or whitespace, separated
     * by single commas. "ORA-00600, ORA-07445" matches, while an empty value, "A,,B" or a trailing
     * comma does not.
     */
    private static final Pattern csv = Pattern.compile("^[\\w_\\-\\s]+(,[\\w_\\-\\s]+)*$");
    /**
     * Filled by loadSettingsFileIntoMemory with one entry for every SysParameter constant.
     */
    private final Map<SysParameter, String> rawSettings = new HashMap<>();

    private FileParser parser;

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();

        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP", this.getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(this.getClass().getName());
        String settingsFile;
        String autoUpgradeVersion = gear.getBuildInfo().get("build.version");

        if (gear.getInternalConfigFile().equals("default")) {
            StdUtil.println(lang.txt("OP_LAUNCH_OPTIONS_DEFAULT", autoUpgradeVersion));
            String targetDestination = gear.getConfigFilesBase() + File.separator +
                    Parameters.DEFAULT_INTERNAL_CONFIG.val();

            try {
                // The template is rewritten on each first run, so edits to an earlier default copy
                // are replaced.
                copyTemplateOfSettingsFile(targetDestination, logger);
                settingsFile = targetDestination;
            } catch (IOException e) {
                logger.error(lang.entxt("OP_RESOURCE_FAILED", CfgPath.INTERNAL_SETTING.val()), e,
                        lang.txt("OP_RESOURCE_FAILED", CfgPath.INTERNAL_SETTING.val()));
                throw new ConfigurationError(lang.entxt("OP_RESOURCE_FAILED", CfgPath.INTERNAL_SETTING.val()));
            }
        } else {
            StdUtil.println(lang.txt("OP_LAUNCH_OPTIONS_CUSTOM", autoUpgradeVersion));
            settingsFile = gear.getInternalConfigFile();
        }

        StdUtil.println(lang.txt("ISP_M1"));
        // The checksum is taken from the file actually used, which is the fresh copy in the
        // default case.
        String currentInternalConfigFileChecksum = Utilities.configFileChecksum(settingsFile);
        logger.info(lang.entxt("CTX_11", settingsFile, currentInternalConfigFileChecksum));
        gear.setInternalConfigChecksum(currentInternalConfigFileChecksum);

        try {
            parser = FileParser.newInstance(settingsFile);
            logger.info(lang.entxt("SP_MSG_8", String.join(Constants.NEW_LINE, parser.toString())));
        } catch (IOException e) {
            logger.error(lang.entxt("SP_MSG_1"), e, lang.txt("SP_MSG_1"));
            throw new ConfigurationError(lang.entxt("SP_MSG_1"));
        }

        // Must run before the fatal-errors lookup. It throws on the first SysParameter without a
        // value, so the value read below is never null.
        loadSettingsFileIntoMemory();

        String rawFatalErrors = rawSettings.get(SysParameter.DB_UPGRADE_FATAL_ERRORS);
        Matcher matcher = csv.matcher(rawFatalErrors);

        // Because the pattern is anchored at both ends, find effectively requires the whole value
        // to be a valid list.
        if (!matcher.find()) {
            logger.error(lang.entxt("SP_MSG_2"), lang.txt("SP_MSG_2"));
            throw new ConfigurationError(lang.entxt("SP_MSG_2"));
        }

        // Splitting keeps surrounding whitespace, so "A, B" yields "A" and " B". The resulting
        // list is fixed-size.
        List<String> fatalErrors = Arrays.asList(rawFatalErrors.split(","));

        gear.setRawSettings(rawSettings);
        gear.setUpgFatalErrors(fatalErrors);

        nextLink(gear);
    }

    private void loadSettingsFileIntoMemory() {
        // Every enum constant is required; the error names the first constant whose key is missing
        // from the file.
        for (SysParameter param : SysParameter.values()) {
            String propertyValue = parser.getPropertyValue(param.val());

            if (propertyValue == null) {
                throw new ConfigurationError(lang.txt("SP_MSG_3", param));
            }
            rawSettings.put(param, propertyValue);
        }
    }

    private void copyTemplateOfSettingsFile(String destPath, UpgLogger logger) throws IOException {
        ResourceFinder resourceFinder = new ResourceFinder(CfgPath.INTERNAL_SETTING.val());
        // Ensuring directory does exist

        File parentDir = new File(destPath).getParentFile();
        // A failure to create the directory surfaces in process as a resource-failure
        // ConfigurationError.
        if (!parentDir.isDirectory()) {
            if(!parentDir.mkdirs()) {
                throw new IOException(lang.entxt("SP_MSG_4", parentDir.getAbsolutePath()));
            }
            logger.debug("Created directory " + parentDir.getAbsolutePath());
        }

        File configFile = new File(destPath);

        // Replace any existing copy of the settings file
        if (configFile.exists() && configFile.isFile()) {
            // A failed delete only warns. The file then still exists, so createNewFile below
            // returns false and an IOException is thrown.
            if (!configFile.delete()) {
                logger.warn(lang.entxt("SP_MSG_5"), lang.txt("SP_MSG_5"));
            }
        }

        if (!configFile.createNewFile()) {
            throw new IOException(lang.entxt("SP_MSG_6", destPath));
        }

        logger.debug("Created file " + configFile.getAbsolutePath());

        // The template text is encoded with the platform default charset.
        Files.write(configFile.toPath(), resourceFinder.getResourceAsText().getBytes());
    }
}
