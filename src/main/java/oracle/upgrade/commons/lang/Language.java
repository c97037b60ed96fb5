package oracle.upgrade.commons.lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgExceptionV2;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.pojos.Error;

/**
 * Central repository for all messages that can possibly appear in the upgrade tooling.
 * Holds an English dictionary and a dictionary for the selected language, which falls
 * back to English for missing entries.
 */
public class Language implements Serializable {

    private static final long serialVersionUID = 358849365485784974L;

    /**
     * Language codes supported
     */
    public enum SupportedLanguage {
        LANG_EN("en"), LANG_ES("es"), LANG_DE("de"), LANG_FR("fr"),
        LANG_IT("it"), LANG_JA("ja"), LANG_KO("ko"),
        LANG_PT("pt"), LANG_ZH("zh");

        private final String language;

        SupportedLanguage(String lang) {
            this.language = lang;
        }

        public String getLanguage() {
            return language;
        }

        public static SupportedLanguage getSupportedLanguage(String lang) {
            switch (lang) {
                case "en":
                    return LANG_EN;
                case "es":
                    return LANG_ES;
                case "de":
                    return LANG_DE;
                case "fr":
                    return LANG_FR;
                case "it":
                    return LANG_IT;
                case "ja":
                    return LANG_JA;
                case "ko":
                    return LANG_KO;
                case "pt":
                    return LANG_PT;
                case "zh":
                    return LANG_ZH;
            }
            return LANG_EN;
        }
    }

    /**
     * Country codes supported
     */
    public enum SupportedCountry {
        COUNTRY_BR("BR"), COUNTRY_CN("CN"), COUNTRY_TW("TW");

        private final String country;

        SupportedCountry(String country) {
            this.country = country;
        }

        public String getCountry() {
            return country;
        }
    }

    /**
     * Singleton object of this class
     */
    private static Language instance = null;

    /**
     * Selected Language dictionary. Is the English dictionary itself when the language is English
     */
    private final Map<String, String> nativeDictionary;

    /**
     * English Dictionary reference
     */
    private final Map<String, String> englishDictionary = new HashMap<>();

    /**
     * The list of resource files that will be loaded to the dictionary.
     */
    private final List<String> resourceFiles = new ArrayList<>();

    /**
     * The list of supported languages
     */
    private final List<String> supportedLanguages =
            Arrays.asList(SupportedLanguage.LANG_EN.getLanguage(), SupportedLanguage.LANG_ES.getLanguage(),
                    SupportedLanguage.LANG_DE.getLanguage(), SupportedLanguage.LANG_FR.getLanguage(),
                    SupportedLanguage.LANG_IT.getLanguage(), SupportedLanguage.LANG_JA.getLanguage(),
                    SupportedLanguage.LANG_KO.getLanguage(), SupportedLanguage.LANG_PT.getLanguage() + "_" +
                            SupportedCountry.COUNTRY_BR.getCountry(), SupportedLanguage.LANG_ZH.getLanguage() + "_" +
                            SupportedCountry.COUNTRY_CN.getCountry(), SupportedLanguage.LANG_ZH.getLanguage() + "_" +
                            SupportedCountry.COUNTRY_TW.getCountry());

    /**
     * Language tag for the dictionary. Possible Null
     **/
    private String lang;

    public interface LangChoice {
        String choice(String key, Object... values);
    }

    private Language(String lang, String country) {
        this.lang = getLang(lang, country);
        if (lang.equalsIgnoreCase(SupportedLanguage.LANG_EN.getLanguage()))
            this.nativeDictionary = this.englishDictionary;
        else
            this.nativeDictionary = new HashMap<>();
    }

    /**
     * Get the lang string. To be one of the supported languages.
     *
     * @param lang    input language
     * @param country input country
     * @return matching language from supported list
     **/
    private String getLang(String lang, String country) {
        if (lang == null)
            return SupportedLanguage.LANG_EN.getLanguage();
        SupportedLanguage sLang = SupportedLanguage.getSupportedLanguage(lang);
        switch (sLang) {
            case LANG_PT:
                return SupportedLanguage.LANG_PT.getLanguage() + "_" + SupportedCountry.COUNTRY_BR.getCountry();
            case LANG_ZH:
                if (country == null)
                    return SupportedLanguage.LANG_ZH.getLanguage() + "_" + SupportedCountry.COUNTRY_CN.getCountry();
                if (country.equals(SupportedCountry.COUNTRY_TW.getCountry()))
                    return SupportedLanguage.LANG_ZH.getLanguage() + "_" + SupportedCountry.COUNTRY_TW.getCountry();
                else
                    return SupportedLanguage.LANG_ZH.getLanguage() + "_" + SupportedCountry.COUNTRY_CN.getCountry();
            default:
                return lang;
        }
    }

    /**
     * Gets the singleton reference of the class, created from the system language and country.
     * No resources are loaded by this method.
     *
     * @return singleton language reference
     */
    public static Language getInstance() {
        if (instance != null)
            return instance;
        instance =
                new Language(System.getProperty("user.language"), System.getProperty("user.country"));
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public static synchronized Language getInstanceWithDefaultResources() {
        Language lang = Language.getInstance();
        if (lang.englishDictionary.size() > 0)
            return lang;
        return lang.addResource("/resources/common/lang/text").addResource("/resources/autoupgrade/lang/text")
                .addResource("/resources/common/error_mgtm/errors")
                .populate();
    }

    public Language addResource(String resource) {
        this.resourceFiles.add(resource);
        return this;
    }

    public Language populate() {
        if (this.lang == null || this.lang.toLowerCase().equals("c")) {
            System.err.printf("Language [%s] cannot be determined, defaulting to English\n",
                    this.lang);
            this.lang = SupportedLanguage.LANG_EN.getLanguage();
        } else if (!this.supportedLanguages.contains(this.lang)) {
            System.err.printf("Unsupported language [%s], defaulting to English\n",
                    this.lang);
            this.lang = SupportedLanguage.LANG_EN.getLanguage();
        }

        if (resourceFiles.size() == 0) {
            StdUtil.errPrintln("No dictionary file loaded!");
            throw new IllegalStateException("No dictionary file loaded!");
        }
        try {
            for (String resource : this.resourceFiles) {
                String enPath = resource + "_en.properties";
                try (InputStream enStream = this.getClass().getResourceAsStream(enPath)) {
                    populateDictionary(new PropertyResourceBundle(
                                    new InputStreamReader(enStream, StandardCharsets.UTF_8)),
                            this.englishDictionary);
                }
                if (!this.lang.equalsIgnoreCase(SupportedLanguage.LANG_EN.getLanguage())) {
                    String path = resource + "_" + this.lang + ".properties";

                    try (InputStream nativeStream = this.getClass().getResourceAsStream(path)) {
                        populateDictionary(new PropertyResourceBundle(
                                        new InputStreamReader(nativeStream, StandardCharsets.UTF_8)),
                                this.nativeDictionary);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ConfigurationError("Unable to load message files.");
        }
        if (this.nativeDictionary != this.englishDictionary
                && this.lang.equalsIgnoreCase(SupportedLanguage.LANG_EN.getLanguage()))
            this.nativeDictionary.putAll(this.englishDictionary);
        return this;
    }

    private void populateDictionary(ResourceBundle source, Map<String, String> dictionary) {
        Enumeration<String> keys = source.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String oldVal = dictionary.put(key, source.getString(key));
            if (oldVal != null) {
                StdUtil.println(
                        "Overlapping Resource File (" + key + "). Exiting...");
                throw new IllegalStateException(
                        "Overlapping Resource File (" + key + "). Exiting...");
            }
        }
    }


    /**
     * Creates an error and cause list of errors provided in the selected language dictionary. When an
     * error code is passed, the method looks for a corresponding error and if not found returns an
     * empty list. When an error code is not passed then it returns a list of all the errors, sorted.
     *
     * @param errorCode error name to look for, or null/empty for all errors
     * @return List of error.cause properties from the loaded error file.
     */
    public List<String> createErrorList(String errorCode) {
        Pattern staticPattern = Pattern.compile("^(ERROR\\d{4}).CAUSE");
        Pattern dynamicPattern = Pattern.compile(
                AutoUpgExceptionV2.EXCEPTION_NAME_PATTERN.toString().replace("$", ".CAUSE$"));
        List<Error> errorKeys = this.nativeDictionary.keySet().stream().distinct().map(s -> {
            Matcher staticMatcher = staticPattern.matcher(s);
            if (staticMatcher.matches()) {
                String key = staticMatcher.group(1);
                return new Error(key + "@" + this.nativeDictionary.get(key + ".ERROR"),
                        this.nativeDictionary.get(key + ".CAUSE"), "N/A");
            }
            Matcher dynamicMatcher = dynamicPattern.matcher(s);
            if (dynamicMatcher.matches()) {
                String errorName = dynamicMatcher.group(1) + "-" + dynamicMatcher.group(2);
                String propKey = errorName.replace("-", "") + ".CAUSE";
                String oldKey = String.format("ERROR%s", dynamicMatcher.group(2));
                return new Error(oldKey + "@" + errorName, this.nativeDictionary.get(propKey),
                        "N/A");
            }
            return new Error("N/A", "N/A", "N/A");
        }).filter(e -> {
            if (e.getError().equals("N/A"))
                return false;
            if (errorCode == null || errorCode.isEmpty())
                return true;
            return e.getError().split("@")[1].replace("-", "").equals(errorCode.toUpperCase().replace("-", ""));
        }).sorted(Comparator.comparing(Error::getError)).collect(Collectors.toList());
        List<String> errorList = new ArrayList<>();
        for (Error e : errorKeys) {
            String[] errorSplit = e.getError().split("@");
            String error = String.format("%s%s  = %s", errorSplit[0], ".ERROR", errorSplit[1]);
            String cause = String.format("%s%s  = %s", errorSplit[0], ".CAUSE", e.getCause());
            errorList.add(error);
            errorList.add(cause);
            errorList.add("");
        }
        return errorList;
    }

    /**
     * Gets message for the given key. English text when the key is missing in the selected language
     * Returns the key back if lookup fails
     *
     * @param StringKey Message key
     * @return message for the key
     */
    public String txt(String StringKey) {
        if (this.nativeDictionary.containsKey(StringKey))
            return this.nativeDictionary.get(StringKey);
        return entxt(StringKey);
    }

    /**
     * Gets message for the given key. English text when the key is missing in the selected language
     * Returns the key back if lookup fails
     *
     * @param StringKey Message key
     * @param values    Values for message parameters
     * @return message after replacing params
     */
    public String txt(String StringKey, Object... values) {
        if (this.nativeDictionary.containsKey(StringKey)) {
            if (values.length > 0)
                return MessageFormat.format(this.nativeDictionary.get(StringKey), values);
            return this.nativeDictionary.get(StringKey);
        }
        return entxt(StringKey, values);
    }

    /**
     * Gets message for the given key in English. Returns the key back if lookup fails
     *
     * @param StringKey Message key
     * @return message for the key
     */
    public String entxt(String StringKey) {
        if (this.englishDictionary.containsKey(StringKey))
            return this.englishDictionary.get(StringKey);
        return StringKey;
    }

    /**
     * Gets message for the given key in English. Returns the key back if lookup fails
     *
     * @param StringKey Message key
     * @param values    Values for message parameters
     * @return message after replacing params
     */
    public String entxt(String StringKey, Object... values) {
        if (this.englishDictionary.containsKey(StringKey)) {
            if (values.length > 0)
                return MessageFormat.format(this.englishDictionary.get(StringKey), values);
            return this.englishDictionary.get(StringKey);
        }
        return StringKey;
    }
}
