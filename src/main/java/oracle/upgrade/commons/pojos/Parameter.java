/*
 * Describes one named setting: its value and type, status flags, an optional new name, a map of
 * new values, and a minimum. Every field but minValue is fixed at construction. isRenamed and
 * hasNewValues derive their answers from these fields.
 */
package oracle.upgrade.commons.pojos;

import java.util.Map;

public class Parameter {
    private final String name;
    private final String value;
    private final String type;
    private final boolean isDefault;
    private final boolean isSpecified;
    private final boolean isObsoleted;
    private final boolean isDeprecated;
    private final boolean isRenamed;
    private final String renamedToName;
    /**
     * The map is stored as given, not copied, so changes the caller makes later show through
     * getNewValue.
     */
    private final Map<String, String> newValue;
    /**
     * The only mutable field; setMinValue can change it after construction.
     */
    private long minValue;


    public Parameter(final String name,
                     final String value,
                     final String type,
                     final boolean isDefault,
                     final boolean isSpecified,
                     final boolean isObsoleted,
                     final boolean isDeprecated,
                     final boolean isRenamed,
                     final String renamedToName,
                     final Map<String, String> newValue,
                     final long minValue
    ) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.isDefault = isDefault;
        this.isSpecified = isSpecified;
        this.isObsoleted = isObsoleted;
        this.isDeprecated = isDeprecated;
        this.isRenamed = isRenamed;
        this.renamedToName = renamedToName;
        this.newValue = newValue;
        this.minValue = minValue;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isSpecified() {
        return isSpecified;
    }

    public boolean isObsoleted() {
        return isObsoleted;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public String getRenamedToName() {
        return renamedToName;
    }

    public Map<String, String> getNewValue() {
        return newValue;
    }

    public long getMinValue() {
        return minValue;
    }



    /**
     * Requires both the flag and a target name, so a parameter flagged as renamed but with a null
     * name reports false; toString still prints the raw flag.
     */
    public boolean isRenamed() {
        return isRenamed && renamedToName != null;
    }

    public void setMinValue(long minValue) {
        this.minValue = minValue;
    }

    public boolean hasNewValues() {
        // True for one or more entries. Throws NullPointerException if the parameter was built
        // with a null map.
        return this.getNewValue().size() > 0;
    }

    @Override
    public String toString() {
        // The map of new values is left out of this text.
        return "name: " + this.name + " value: " + this.value +
                " type: " + this.type + " isDefault: " + this.isDefault +
                " isSpecified: " + this.isSpecified + " isObsoleted: " + this.isObsoleted +
                " isDeprecated: " + this.isDeprecated +
                " isRenamed: " + this.isRenamed + " renamedToName:" + this.renamedToName +
                " minValue:" + this.minValue;
    }

}
