/*
 * Names the tuning settings, each with a regex string of allowed values: a single digit for query
 * hint parallelism, and true or false for proactive fixups.
 */
package oracle.upgrade.commons.pojos;

public enum TuneSetting {
    QUERY_HINT_PARALLEL("\\d"),
    PROACTIVE_FIXUPS("true|false");

    private final String allowedValues;

    TuneSetting(String allowedValues) {
        this.allowedValues = allowedValues;
    }

    public String getAllowedValues() {
        return this.allowedValues;
    }

    /**
     * Looks up a setting by constant name, ignoring case. It returns null instead of throwing when
     * nothing matches, including for null input.
     */
    public static TuneSetting contains(String str) {
        for (TuneSetting tuneSetting : TuneSetting.values()) {
            if (tuneSetting.name().equalsIgnoreCase(str)) {
                return tuneSetting;
            }
        }
        return null;
    }
}
