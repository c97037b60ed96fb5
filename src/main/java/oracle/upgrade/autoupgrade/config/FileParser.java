/*
 * Reads a key=value configuration file, normalizes its records and rejects duplicates, rewrites
 * values that refer to the global log directory key, and loads the result into a Properties object
 * that the accessors read and edit. The constructor fixes the order of steps. readLines cleans
 * each record and stores the log directory value in replaceTags, and only then does replacingRules
 * apply that value, so a reference may appear before or after the line that defines the directory.
 * Properties.load then parses the rebuilt text, which toString returns.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;

public final class FileParser {
    /**
     * A record starts with a key made of word characters and dots, then "=", then a value made of
     * the listed characters. Lines that fail the match, such as blank lines or lines that begin
     * with "#", are dropped. Only groups 1 and 2 are kept, so text after the value, such as a
     * trailing # comment, is lost.
     */
    private static final Pattern looksLikeARecord = Pattern.compile("^\\s*([\\w.]+)\\s*=([/\\w\\s\\\\.$:()'=+\\-,\\d]+)\\s*([^#]*)");
    private final String rawText;
    private final Properties properties;
    /**
     * Maps each global key that may be substituted to its value; the "N/A" placeholder keeps
     * substitution off until readLines finds a definition.
     */
    private final Map<String, String> replaceTags = new HashMap<>();

    private FileParser(byte[] content) throws IOException {
        //Temporary value - will be overwritten
        replaceTags.put(ConfigParameters.autoUpgLogDir.getGlobalKey(), "N/A");
        List<String> precookedLines = readLines(content);
        List<String> cookedLines = replacingRules(precookedLines);
        // The lines are rebuilt as text and parsed again so that Properties.load applies its
        // escape rules, which turn each backslash pair written by cleanLine back into one
        // backslash.
        String rawText = String.join(System.lineSeparator(), cookedLines);
        properties = new Properties();
        try (InputStream targetStream = new ByteArrayInputStream(rawText.getBytes())) {
            properties.load(new InputStreamReader(targetStream));
        }
        this.rawText = rawText;
    }

    /**
     * Rebuilds each record as key=value. A value that contains a global key with a known value is
     * rewritten by replaceParameterizedValues, and only the first matching tag is applied.
     */
    private List<String> replacingRules(List<String> myLines) {
        List<String> newLines = new ArrayList<>();
        for (String record : myLines) {
            Matcher matcher = looksLikeARecord.matcher(record);
            if (matcher.find()) {
                String key = matcher.group(1);
                String recordValue = matcher.group(2);
                String newValue = recordValue;
                for (Map.Entry<String, String> e : replaceTags.entrySet()) {
                    String globalKey = e.getKey();
                    String globalValue;
                    // On Windows the separator is written twice, matching the doubled backslashes
                    // from cleanLine, because Properties.load reads a backslash pair as one. On
                    // Linux, a log directory of /u01/logs gives the base /u01/logs/cfgtoollogs.
                    if (Constants.IS_WINDOWS) {
                        globalValue = e.getValue() + Constants.FILE_SEP + Constants.FILE_SEP + "cfgtoollogs";
                    } else {
                        globalValue = e.getValue() + Constants.FILE_SEP + "cfgtoollogs";
                    }
                    if (recordValue.contains(globalKey) && !e.getValue().equals("N/A")) {
                        newValue = replaceParameterizedValues(globalKey, recordValue, globalValue);
                        break;
                    }
                }
                newLines.add(key + "=" + newValue);
            }
        }
        return newLines;
    }

    /**
     * globalKey is used as a regular expression. When it occurs in localValue, the text after the
     * first colon is trimmed and appended to globalValue with a separator: key K, value "K: db1"
     * and base /u01/logs/cfgtoollogs give /u01/logs/cfgtoollogs/db1, while "K" alone leaves a
     * trailing separator. Otherwise localValue is returned unchanged.
     */
    public static String replaceParameterizedValues(String globalKey, String localValue, String globalValue) {
        Pattern patternGlobalDir = Pattern.compile(globalKey);
        Matcher matcherGlobalDir = patternGlobalDir.matcher(localValue);
        if (matcherGlobalDir.find()) {
            // Everything after the first colon is appended to the global value;
            // if only the key is passed, nothing is appended
            String[] value = localValue.split(":", 2);
            String finalValue = value.length == 1 ? "" : value[1];

            if (Constants.IS_WINDOWS) {
                return globalValue + Constants.FILE_SEP + Constants.FILE_SEP + finalValue.trim();
            } else {
                return globalValue + Constants.FILE_SEP + finalValue.trim();
            }
        }
        return localValue;
    }

    /**
     * Normalizes a key or value. Invisible characters become spaces, non-ASCII and control
     * characters are removed, the text is trimmed, runs of slashes collapse to one, and any run of
     * backslashes becomes exactly two, so a single backslash or three backslashes both end up as a
     * pair.
     */
    private String cleanLine(String rawString) {
        String text = rawString;
        text = text.replaceAll("\\p{C}", " ");
        text = text.replaceAll("[^\\x00-\\x7F]", "");
        text = text.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "");
        text = text.trim();
        text = text.replaceAll("/+", "/");
        //Replace runs of backslashes with an escaped pair
        text = text.replaceAll("\\\\+", "\\\\\\\\");
        return text;
    }

    /**
     * An unreadable file surfaces as IOException, and a repeated key as ConfigurationError thrown
     * from readLines.
     */
    public static FileParser newInstance(String fileName) throws IOException {
        return new FileParser(Files.readAllBytes(Paths.get(fileName)));
    }

    /**
     * Bytes are decoded with the platform default charset. Keys that contain a dot are lowercased
     * and others keep their case, so "Global.X" and "global.x" collide as duplicates.
     */
    private List<String> readLines(byte[] fileContent) throws IOException {
        List<String> precookedLines = new ArrayList<>();
        try (StringReader reader = new StringReader(new String(fileContent))) {
            try (BufferedReader br = new BufferedReader(reader)) {
                for (String line; (line = br.readLine()) != null;) {
                    Matcher matcher = looksLikeARecord.matcher(line);
                    if (matcher.find()) {
                        String tmpKey = cleanLine(matcher.group(1));
                        String key;
                        if (tmpKey.contains(".")) {
                            key = tmpKey.toLowerCase();
                        } else {
                            key = tmpKey;
                        }
                        String value = cleanLine(matcher.group(2));
                        // Only keys already present in replaceTags are captured, so the
                        // placeholder entry decides which key can set the log directory.
                        if (replaceTags.containsKey(key)) {
                            replaceTags.put(key, value);
                        }
                        String record = key + "=" + value;
                        // A parameter defined more than once is an error
                        precookedLines.forEach(entry -> {
                            // Identical records are checked first, so a line repeated verbatim
                            // raises FP_M1 and a second value for the same key raises FP_M2. Every
                            // earlier record is scanned for each new one.
                            if (entry.equals(record)) { // Same definition
                                throw new ConfigurationError(Language.getInstance().txt("FP_M1", record));
                            }
                            if (entry.startsWith(key + "=")) { // Both have the same key
                                throw new ConfigurationError(Language.getInstance().txt("FP_M2", key));
                            }
                        });
                        precookedLines.add(record);
                    }
                }
            }
        }
        return precookedLines;
    }

    /**
     * Joins the prefix and the name with a dot and returns null when the key is absent. Because
     * readLines lowercases dotted keys, a mixed-case name will not match.
     */
    public String getPropertyValue(String prefix, String propertyName) {
        return getOrDefault(prefix + "." + propertyName, null);
    }

    public String getPropertyValue(String fullPropertyName) {
        return getOrDefault(fullPropertyName, null);
    }

    /**
     * Changes only the loaded Properties; toString still returns the parsed text.
     */
    public void overwriteProperty(String key, String newValue) {
        properties.setProperty(key, newValue);
    }

    public void deleteProperty(String key) {
        properties.remove(key);
    }

    /**
     * The cast assumes each stored value is a String, which holds for entries made by
     * Properties.load and setProperty.
     */
    public String getOrDefault(String fullPropertyName, String defaultValue) {
        return (String) properties.getOrDefault(fullPropertyName, defaultValue);
    }

    public boolean containsKey(String fullPropertyKey) {
        return properties.containsKey(fullPropertyKey);
    }

    /**
     * Returns the live Properties object, so changes made through it are seen by the other
     * accessors.
     */
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return rawText;
    }
}
