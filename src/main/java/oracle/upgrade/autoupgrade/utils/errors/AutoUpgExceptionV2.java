package oracle.upgrade.autoupgrade.utils.errors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;

/**
 * Base class for all AutoUpgrade Exceptions.
 * It provides an error code and message for each exception, generated from the class name and used as
 * key in the resource bundle
 *
 */
public abstract class AutoUpgExceptionV2 extends AutoUpgException {

    private static final long serialVersionUID = 8546789513832483594L;
    private final Language lang = Language.getInstance();

    /**
     * Pattern that the name of an {@link AutoUpgExceptionV2 } follows
     */
    public static Pattern EXCEPTION_NAME_PATTERN = Pattern.compile("^([a-zA-Z]{3,3})(\\d{3,})$");

    /**
     * Key associated to this error/exception.
     * It will be used as a key to get the exception CAUSE  from the ResourceBundle
     */
    private final String key;

    /**
     * Error Name associated to the exception, to be displayed when the exception is occurred
     */
    private final String errorName;

    /**
     * Custom message to be displayed, if any
     */
    private final String customMsg;

    /**
     * Array of values that should be replaced in the exception CAUSE when the cause is retrieved
     */
    private final Object[] replacements;

    /**
     * Build an AutoUpgrade exception with or without:
     * * Cause - A Throwable that caused the exception. Used when a checked exception has been caught
     * * Values - An array of Objects that should be used to replace placeholders in the Resource Bundle (i.e. {1} )
     * * Custom Message - Override the main exception message with a custom message
     *
     * @param cause Cause (or possibly null)
     * @param values Values(or possibly null)
     * @param customMsg Custom Message (or possibly null)
     */
    AutoUpgExceptionV2(final Throwable cause, final Object[] values, final String customMsg) {
        super("", cause);
        final List<String> patternGroups = populateGroups();
        this.errorName = String.format("%s-%s", patternGroups.get(1), patternGroups.get(2)).toUpperCase();
        this.key = (this.errorName.replace("-", "") + ".CAUSE").toUpperCase();
        this.customMsg = customMsg != null ? customMsg : lang.entxt("EXCEPTION_ERROR");
        this.replacements = values != null ? values : new String[0];
    }

    /**
     * Extracts an a list of values associated with the pattern in this exception name
     *
     * @return a list with the groups of this error
     */
    private List<String> populateGroups() {
        final Matcher classMatcher = EXCEPTION_NAME_PATTERN.matcher(getErrorBase());

        if (!classMatcher.matches() || classMatcher.groupCount() != 2) {
            return Arrays.asList("N/A", "N/A", "N/A");
        }

        final List<String> patternGroups = new ArrayList<>(Collections.singleton("N/A"));
        for (int groupNum = 1; groupNum <= classMatcher.groupCount(); groupNum++) {
            patternGroups.add(classMatcher.group(groupNum));
        }

        return patternGroups;
    }

    /**
     * Get the error base from an exception, based on the pattern
     *
     * @return a string with the error base
     */
    String getErrorBase() {
        return Utilities.getClassName(this.getClass());
    }

    /**
     * Get the error name of this exception
     */
    @Override
    public final String getError() {
        return this.errorName;
    }

    @Override
    public final String getAUCause(final boolean useEnglish) {
        return useEnglish ? lang.entxt(this.key, (Object[]) replacements) :
                lang.txt(this.key, (Object[]) replacements);
    }

    @Override
    public abstract Action getAction();

    /**
     * Returns the message as
     * <p>
     * AutoUpgException [ cause ]
     * <p>
     * using the localized version of the 'cause' key
     *
     * @return localized message
     */
    @Override
    public final String getMessage() {
        return "AutoUpgException [" + getAUCause(false) + "]";
    }

    /**
     * Get the custom message associated with this exception
     *
     * @return a custom message, if any. It will return the english text of EXCEPTION_ERROR as default
     */
    public String getCustomMsg() {
        return this.customMsg;
    }

}
