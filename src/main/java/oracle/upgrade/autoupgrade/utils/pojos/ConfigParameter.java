/*
 * Models one configuration parameter that may hold a single global value and per-prefix local
 * values, with the string "N/A" used throughout as the unset marker. Static factories pick the
 * fixed flag combinations (global, local, optional, overridable, derivable, nested) through the
 * private Builder. Callers store values with setGlobalValue and setValue, which throw
 * ConfigurationError when the parameter's scope forbids them. getValue resolves a prefix's value
 * as local value, then the global value if the parameter is overridable, then the default.
 * isRequired combines scope, a mode-aware optional predicate and the derivable flag.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;

public class ConfigParameter {

  private final String name;
  private final boolean global;
  private final boolean local;
  /**
   * Decides optionality from the current settings and prefix; fixed at construction by
   * getOptionalPredicate, so only two parameter names vary with deploy mode.
   */
  private final BiPredicate<SettingsGear, String> optional;
  private final boolean localOverridable;
  private final boolean derivable;
  private final boolean nested;
  /**
   * Never null: a null builder default becomes "N/A", so the equals calls on it below cannot fail.
   */
  private final String defaultValue;
  private String globalValue;
  /**
   * Keyed by prefix; a prefix missing here or mapped to "N/A" counts as not set locally.
   */
  private Map<String, String> localValues = new HashMap<>();

  /**
   * name must be assigned before getOptionalPredicate runs, because the predicate choice reads
   * name.
   */
  private ConfigParameter(Builder builder) {
    name = builder.name;
    global = builder.global;
    local = builder.local;
    optional = getOptionalPredicate(builder.optional);
    localOverridable = builder.localOverridable;
    derivable = builder.derivable;
    nested = builder.nested;
    if (builder.defaultValue != null) {
      defaultValue = builder.defaultValue;
    } else {
      defaultValue = "N/A";
    }
  }

  public static ConfigParameter newOptionalGlobalParameter(final String name, final String defaultValue) {
    return new ConfigParameter.Builder(name)
        .setGlobal(true).setLocal(false).setOptional(true).setLocalOverridable(false).setDerivable(false)
        .setDefaultValue(defaultValue).build();
  }

  public static ConfigParameter newRequiredGlobalParameter(final String name) {
    return new ConfigParameter.Builder(name)
        .setGlobal(true).setLocal(false).setOptional(false).setLocalOverridable(false).setDerivable(false)
        .setDefaultValue(null).build();
  }

  public static ConfigParameter newOptionalLocalParameter(final String name, final String defaultValue) {
    return new ConfigParameter.Builder(name)
        .setGlobal(false).setLocal(true).setOptional(true).setLocalOverridable(false).setDerivable(false)
        .setDefaultValue(defaultValue).build();
  }

  public static ConfigParameter newOptionalLocalNestedParameter(final String name, final String defaultValue) {
    return new ConfigParameter.Builder(name)
        .setGlobal(false).setLocal(true).setNested(true).setOptional(true).setLocalOverridable(false)
        .setDerivable(false).setDefaultValue(defaultValue).build();
  }

  public static ConfigParameter newRequiredLocalParameter(final String name, final String defaultValue) {
    return new ConfigParameter.Builder(name)
        .setGlobal(false).setLocal(true).setOptional(false).setLocalOverridable(false).setDerivable(false)
        .setDefaultValue(defaultValue).build();
  }

  public static ConfigParameter newOptionalOverridableParameter(final String name, final String defaultValue) {
    return new ConfigParameter.Builder(name)
        .setGlobal(true).setLocal(true).setOptional(true).setLocalOverridable(true).setDerivable(false)
        .setDefaultValue(defaultValue).build();
  }

  /**
   * Global and local but not overridable, so getValue never falls back to the global value; with
   * no default both getters return "N/A" until set.
   */
  public static ConfigParameter newOptionalNonInheritedParameter(final String name) {
    return new ConfigParameter.Builder(name)
        .setGlobal(true).setLocal(true).setOptional(true).setLocalOverridable(false).setDerivable(false)
        .setDefaultValue(null).build();
  }

  public static ConfigParameter newRequiredOverridableParameter(final String name) {
    return newRequiredOverridableParameter(name, false);
  }

  /**
   * A derivable parameter is never reported as required by isRequired, whatever its optional flag.
   */
  public static ConfigParameter newRequiredOverridableParameter(final String name, final boolean derivable) {
    return new ConfigParameter.Builder(name)
        .setGlobal(true).setLocal(true).setOptional(false).setLocalOverridable(true).setDerivable(derivable)
        .setDefaultValue(null).build();
  }

  /**
   * For "target_home" and "source_home" the builder's optional flag is ignored and a deploy-mode
   * test is used instead; every other name returns its fixed flag. Example: mode ANALYZE and
   * target version set for prefix "db1" makes target_home optional.
   */
  private BiPredicate<SettingsGear, String> getOptionalPredicate(final boolean optional) {
    if (name.equals("target_home")) {
      // target_home is not mandatory when running analyze or fixups and target version is defined
      return (gear, prefix) -> {
        DeployMode deployMode = gear.getDeployMode();
        boolean isAnalyze = (deployMode == DeployMode.ANALYZE);
        boolean isFixups = (deployMode == DeployMode.FIXUPS);
        // Reads the target version for the same prefix; "N/A" means it was not given locally,
        // globally or by default.
        boolean isTargetVersionDefined = !ConfigParameters.targetVersion.getValue(prefix).equals("N/A");
        return (isAnalyze || isFixups) && isTargetVersionDefined;
      };
    } else if (name.equals("source_home")) {
      // source_home is optional in upgrade and postfixups modes
      return (gear, prefix) -> gear.getDeployMode().isUpgradeOrPostFixups();
    } else {
      return (unused1, unused2) -> optional;
    }
  }

  public String getName() {
    return name;
  }

  /**
   * Puts the container after the name ("x" and "c" give "x.c"), the reverse of getLocalKey
   * ("c.x").
   */
  public String getName(final String container) {
    return this.name + "." + container;
  }

  public boolean isGlobal() {
    return global;
  }

  public boolean isNested() {
    return nested;
  }

  public boolean isLocal() {
    return local;
  }

  /**
   * Stores the value unchecked; a null or "N/A" value later reads as unset in getGlobalValue and
   * logParameter.
   */
  public void setGlobalValue(final String value, final UpgLogger logger) {
    if (!isGlobal()) {
      final Language lang = Language.getInstance();
      logger.error(lang.entxt("UCF_GLOBAL_DEFINITION_ERROR", getName(), getGlobalKey()),
          lang.txt("UCF_GLOBAL_DEFINITION_ERROR", getName(), getGlobalKey()));
      throw new ConfigurationError(lang.txt("UCF_GLOBAL_DEFINITION_ERROR", getName(), getGlobalKey()));
    }
    globalValue = value;
  }

  /**
   * Example: a non-overridable global parameter with default "10" and nothing set returns "10"; an
   * overridable one returns "N/A" so getValue can tell a real global value from the default.
   */
  public String getGlobalValue() {
    if (!global) {
      return "N/A";
    }
    if (globalValue != null && !globalValue.equals("N/A")) {
      return globalValue;
    }
    // Overridable parameters leave the default value to the local lookup
    return isOverridable() ? "N/A" : defaultValue;
  }

  /**
   * A later call for the same prefix replaces the earlier value.
   */
  public void setValue(final String prefix, final String value, final UpgLogger logger) {
    if (!isLocal()) {
      final Language lang = Language.getInstance();
      logger.error(lang.entxt("UCF_LOCAL_DEFINITION_ERROR", getName(), getLocalKey(prefix)),
          lang.txt("UCF_LOCAL_DEFINITION_ERROR", getName(), getLocalKey(prefix)));
      throw new ConfigurationError(lang.txt("UCF_LOCAL_DEFINITION_ERROR", getName(), getLocalKey(prefix)));
    }
    localValues.put(prefix, value);
  }

  /**
   * Example for an overridable parameter with global "A" and default "D": prefix "db1" set to "B"
   * gives "B"; "db2" unset gives "A"; with no global value it gives "D".
   */
  public String getValue(final String prefix) {
    if (!local) {
      return "N/A";
    }
    String localValue = localValues.get(prefix);
    if (localValue != null && !localValue.equals("N/A")) {
      return localValue;
    }
    if (isOverridable() && !getGlobalValue().equals("N/A")) {
      return getGlobalValue();
    }
    return defaultValue;
  }

  /**
   * Looks only at the raw local map, ignoring global and default values.
   */
  public boolean isDefinedLocally(String prefix) {
    String localValue = localValues.get(prefix);
    return localValue != null && !localValue.equals("N/A");
  }

  /**
   * A null prefix asks about the global scope, where only purely global parameters can be
   * required; a prefix asks about local scope. Example: a required overridable parameter returns
   * false for null and true for "db1".
   */
  public boolean isRequired(final SettingsGear gear, final String prefix) {
    if (prefix == null && (!global || local)) {
      return false;
    }
    if (prefix != null && !local) {
      return false;
    }
    return !optional.test(gear, prefix) && !derivable;
  }

  /**
   * Only the two overridable factories set all three flags.
   */
  public boolean isOverridable() {
    return global && local && localOverridable;
  }

  public String getGlobalKey() {
    return "global." + name;
  }

  public String getLocalKey(final String prefix) {
    return prefix + "." + name;
  }

  /**
   * Returns the HashMap key set view, so it reflects later setValue calls and removals through it
   * change localValues.
   */
  public Set<String> getPrefixSet() {
    return localValues.keySet();
  }

  /**
   * A null prefix logs only the global side, a non-null prefix only the local side, so one call
   * writes at most one message. Explicit values log the key; unset values log the resolved default
   * when it is not "N/A", otherwise a no-value message.
   */
  public void logParameter(final String localPrefix, final UpgLogger logger) {
    final Language lang = Language.getInstance();

    if (global && localPrefix == null) {
      String fullKeyGlobal = getGlobalKey();
      if (globalValue == null || globalValue.equals("N/A")) {
        // Overridable parameters get "N/A" here, so an unset global one takes the no-value branch
        // even when it has a default.
        if (getGlobalValue().equals(defaultValue) && !defaultValue.equals("N/A")) {
          // Log parameter with a value and specify that it is set by default value
          logger.info(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL_3", fullKeyGlobal, getGlobalValue()));
        } else {
          logger.info(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL_2", fullKeyGlobal));
        }
      } else {
        // Log parameter globally when defined
        logger.info(lang.entxt("UCF_GLOBAL_PARAM", fullKeyGlobal));
      }
    }
    if (local && localPrefix != null) {
      String localValue = localValues.get(localPrefix);
      String fullKeyLocal = getLocalKey(localPrefix);
      if (localValue == null || localValue.equals("N/A")) {
        // When an overridable parameter inherits a global value that differs from the default,
        // this comparison fails and the no-value message is logged.
        if (getValue(localPrefix).equals(defaultValue) && !defaultValue.equals("N/A")) {
          // Log parameter with a value and specify that it is set by default value
          logger.info(lang.entxt("UCF_LOCAL_PARAM_NO_VAL_3", fullKeyLocal, getValue(localPrefix)));
        } else {
          logger.info(lang.entxt("UCF_LOCAL_PARAM_NO_VAL_2", fullKeyLocal));
        }
      } else {
        // Log parameter locally when defined
        logger.info(lang.entxt("UCF_LOCAL_PARAM", fullKeyLocal));
      }
    }
  }

  /**
   * Lists the flags and default, the resolved global value, then each stored local value beside
   * its resolved value from getValue.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(Constants.NEW_LINE).append("Parameter[").append(name).append("]")
        .append(" Global[").append(global).append("]")
        .append(" Local[").append(local).append("]")
        .append(" Overridable[").append(localOverridable).append("]")
        .append(" Derivable[").append(derivable).append("]")
        .append(" Default[").append(defaultValue).append("]").append(Constants.NEW_LINE);
    sb.append("\tGLOBAL=").append(getGlobalValue());
    sb.append(", getGlobalValue=[")
        .append(getGlobalValue())
        .append("]");
    sb.append(Constants.NEW_LINE);

    for (Map.Entry<String, String> e : localValues.entrySet()) {
      sb.append("\t").append(e.getKey()).append("=").append(e.getValue());
      sb.append(", getDBValue=[")
          .append(getValue(e.getKey()))
          .append("]");
      sb.append(Constants.NEW_LINE);
    }
    return sb.toString();
  }

  /**
   * Flags left unset stay false; only newOptionalLocalNestedParameter sets nested.
   */
  private static class Builder {

    private final String name;
    private boolean optional;
    private boolean global;
    private boolean local;
    private boolean derivable;
    private boolean localOverridable;
    private boolean nested;
    private String defaultValue;

    Builder(final String name) {
      this.name = name;
    }

    Builder setOptional(final boolean optional) {
      this.optional = optional;
      return this;
    }

    Builder setGlobal(final boolean global) {
      this.global = global;
      return this;
    }

    Builder setLocal(final boolean local) {
      this.local = local;
      return this;
    }

    Builder setNested(final boolean nested) {
      this.nested = nested;
      return this;
    }

    Builder setDerivable(final boolean derivable) {
      this.derivable = derivable;
      return this;
    }

    Builder setLocalOverridable(final boolean localOverridable) {
      this.localOverridable = localOverridable;
      return this;
    }

    Builder setDefaultValue(final String defaultValue) {
      this.defaultValue = defaultValue;
      return this;
    }

    ConfigParameter build() {
      return new ConfigParameter(this);
    }
  }
}
