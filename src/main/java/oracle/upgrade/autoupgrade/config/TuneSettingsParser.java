/*
 * Turns a comma-separated list of key=value tune settings into a map keyed by TuneSetting. The
 * first malformed or unsupported entry rejects the whole input with a ConfigurationError.
 * mapTuneSettings is the entry point, buildMap splits the text, and buildRecord checks each pair.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.TuneSetting;

public class TuneSettingsParser {
    private final Language lang = Language.getInstance();
    private final String rawTuneSettings;

    private TuneSettingsParser(String rawTuneSettings) {
        this.rawTuneSettings = rawTuneSettings;
    }

    public static TuneSettingsParser newInstance(String rawTuneSettings) {
        return new TuneSettingsParser(rawTuneSettings);
    }

    /**
     * Accepts only an integer of at least 2. The catch also wraps the below-2 error, so "1" and
     * "x" both end in the same message naming the whole entry.
     */
    private void validateQueryHint(String value, String keyValue) {
        try {
            int degree = Integer.parseInt(value);
            if (degree < 2)
                throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
        } catch (Exception e) {
            throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
        }
    }

    private void buildRecord(Map<TuneSetting, String> map, String key, String value, String keyValue) {
        TuneSetting tuneSetting = TuneSetting.contains(key);
        if (tuneSetting == null) {
            throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
        }
        // find() accepts a match anywhere in the value unless the setting's own pattern is
        // anchored.
        Pattern pattern = Pattern.compile(tuneSetting.getAllowedValues());
        Matcher matcher = pattern.matcher(value);
        if (!matcher.find()) {
            throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
        }
        // Only these two settings are accepted here; any other known key fails even if its value
        // matched.
        switch (tuneSetting) {
            case QUERY_HINT_PARALLEL:
                validateQueryHint(value, keyValue);
                break;
            case PROACTIVE_FIXUPS:
                break;
            default:
                throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
        }
        // A repeated key overwrites the earlier one, so the last occurrence wins.
        map.put(tuneSetting, value);
    }

    private Map<TuneSetting, String> buildMap() {
        Map<TuneSetting, String> map = new HashMap<>();
        String[] settings = this.rawTuneSettings.split(",");
        for(String keyValue: settings) {
            // An entry needs exactly one '=', so "k", "k=" and "k=a=b" all fail.
            String[] values = keyValue.split("=");
            if (values.length != 2)
                throw new ConfigurationError(lang.txt("UCV_INV_VAL", "tune_setting", keyValue));
            buildRecord(map, values[0], values[1], keyValue);
        }
        return map;
    }

    public Map<TuneSetting, String> mapTuneSettings() {
        // "N/A" means not set and yields an empty map. An empty string does not: it splits into
        // one entry without '=' and fails.
        if (this.rawTuneSettings.equals("N/A"))
            return Collections.emptyMap();
        return buildMap();
    }
}
