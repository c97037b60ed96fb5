package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

/**
 * This class implements the chain responsibility to initialize all settings before zipping
 */
public class ZipInitSettings extends ZipLink {
    private FileParser parser;
    private final Language lang = Language.getInstance();
    private final List<String> prefixes = new ArrayList<>();
    private final String zipName = getZipName();
    private ZipContainer zipContainer;
    private List<String> requiredSID = new LinkedList<>();
    private boolean isVerbosity = false;

    @Override
    public void process(final ZipContainer zip) {
        this.zipContainer = zip;
        final SettingsGear gear = zip.getGear();

        try {
            parser = FileParser.newInstance(gear.getUserConfigFile());
            isVerbosity = gear.isDebug();
        } catch (final IOException e) {
            throw new ConfigurationError(lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
        }

        //Restore the settings file
        restoreSettings();

        if (findDuplicateEntries()) {
            throw new BootStopRequest();
        }

        zip.setParser(parser);
        zip.setZipName(zipName);
        zip.setPrefixes(prefixes);
        zip.setZipDirectoryPlusName(gear.getZipDestination() + Constants.FILE_SEP + zipName);
        zip.setSettings(restoreSettings());
        zip.setVerbosity(isVerbosity);

        //check zip against intersection of sids in the zip container against what is defined in user_config file.
        checksSIDFromCLI();
        zip.setRequiredSID(requiredSID);
        nextLink(zipContainer);
    }

    /**
     * Collect the sids to zip: the sids given on the command line, which must be defined in the config file,
     * or all sids of the config file if none are given.
     */
    private void checksSIDFromCLI() {
        final List<String> configSids = new LinkedList<>();
        final Set<String> prefixes = new LinkedHashSet<>(zipContainer.getPrefixes());

        for (String px : prefixes) {
            final String findSid = parser.getPropertyValue(px, ConfigParameters.sid.getName());

            if (findSid != null) {
                configSids.add(findSid);
            }
        }

        final Set<String> sidsFromCLI = new HashSet<>(zipContainer.getGear().getSID());

        if (sidsFromCLI.isEmpty()) {
            requiredSID.addAll(configSids);
        } else {
            for (String sidCLI : sidsFromCLI) {
                String matchedSid = "";

                if (configSids.contains(sidCLI)) {
                    matchedSid = sidCLI;
                }

                if (matchedSid.equals("")) {
                    throw new ConfigurationError(lang.txt("ZIP_INCORRECT_SID", sidCLI));
                }
                requiredSID.add(matchedSid);
            }
        }
    }

    /**
     * Return the serialized settings object stored under the logs base, or null if it cannot be read
     *
     * @return the settings
     */
    private Settings restoreSettings() {
        Settings settings = null;

        try {
            final String path = zipContainer.getGear().getLogsBase() + Constants.FILE_SEP + "config_files" +
                    Constants.FILE_SEP + Parameters.SETTINGS.val();

            settings = (Settings) ObjectSerializer.deserialize(path, new UpgLoggerBuilder().create());
        } catch (final Exception e) {
        }

        return settings;
    }

    /**
     * Collect the prefixes of the sid entries in the config file
     *
     * @return true if a prefix is defined more than once
     */
    private boolean findDuplicateEntries() {
        final Enumeration<?> properties = parser.getProperties().propertyNames();

        while (properties.hasMoreElements()) {
            final String line = (String) properties.nextElement();

            if (!line.contains(".")) {
                continue;
            }

            final String prefix = line.substring(0, line.indexOf("."));

            if (!line.substring(line.indexOf(".") + 1).equals(ConfigParameters.sid.getName())) {
                continue;
            }

            if (prefixes.contains(prefix)) {
                StdUtil.errPrintln(lang.txt("CONFIG_DUPLICATE_PREFIX", prefix));
                return true;
            }

            prefixes.add(prefix);
        }

        return false;
    }

    /**
     * @return the zip file name built from the current date and time
     */
    private String getZipName() {
        final String AUPG = "AUPG_";
        final String zipExt = ".zip";
        final String date = new SimpleDateFormat("yyMMdd_HHmm_SSS").format(new Date());

        return String.join("", AUPG, date, zipExt);
    }
}
