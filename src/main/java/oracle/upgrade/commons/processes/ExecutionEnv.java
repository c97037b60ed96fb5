/*
 * Builds the set of environment variables for a child process that works against a source, target
 * or target CDB database, and applies that set to a process environment map. ExecutionEnvBuilder
 * resolves the SID, home, base, TNS and LDAP directories from an UpgradeConfig, or takes just a
 * home and the temp directory. build then picks a constructor; only the config-backed one also
 * merges the custom environment and ORACLE_UNQNAME. The value "N/A" acts as a marker everywhere: a
 * variable holding it, or holding null, is removed from the process instead of being set.
 * addEnvToProcess, the getters, replaceWithEnv and toString all read the same map, and setWorkDir
 * can still change that map after construction.
 */
package oracle.upgrade.commons.processes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 *
 * Class to represent different types of oracle environment:
 *  default environment
 *  custom environnment.
 *
 */
public class ExecutionEnv {

  /**
   * Maps variable names to values, where "N/A" means the variable is removed. It is a HashMap, so
   * toString, logging and replaceWithEnv walk it in no fixed order.
   */
  private final Map<String, String> envMap = new HashMap<>();

  private String workDir;

  private final SelectDB selectDB;

  public enum SelectDB {
    SOURCE,
    TARGET,
    TARGET_CDB;

    private boolean isSource() {
      return this == SOURCE;
    }

    private boolean isTargetCDB() {
      return this == TARGET_CDB;
    }
  }

  public enum EnvVar {

    LOCAL, ORACLE_BASE, ORACLE_HOME, ORACLE_PATH, ORACLE_SID,
    ORACLE_UNQNAME,
    PATH, PERL5LIB, SQLPATH, TNS_ADMIN, LDAP_ADMIN, TWO_TASK, LANG
  }

  /**
   * Runs the base constructor first, so custom entries can overwrite defaults such as TWO_TASK or
   * PATH. getCustomEnv never returns the SID, home, TNS or LDAP keys, so those builder values
   * cannot be replaced here.
   */
  private ExecutionEnv(UpgradeConfig upgcfg, ExecutionEnvBuilder builder) {
    this(builder);
    envMap.putAll(getCustomEnv(upgcfg.getCustomEnv()));
    // putIfAbsent lets an ORACLE_UNQNAME from the custom env win. Otherwise the RAC unique name is
    // used, falling back to the database unique name.
    envMap.putIfAbsent(EnvVar.ORACLE_UNQNAME.name(),
        upgcfg.getRACInfo().getOracleUnqName().orElse(upgcfg.getDbUniqueName()));
  }

  /**
   * Defaults go in first and the maintained variables after them. A builder setter given null
   * makes requireNonNull throw NullPointerException here; a home-only builder leaves SID, base,
   * TNS and LDAP as "N/A", so they get removed.
   */
  private ExecutionEnv(ExecutionEnvBuilder builder) {
    this.selectDB = builder.selectDB;
    this.workDir = builder.workDir;
    setDefaultEnv(builder.envPath);
    envMap.put(EnvVar.ORACLE_SID.name(), Objects.requireNonNull(builder.oracleSid));
    envMap.put(EnvVar.ORACLE_HOME.name(), Objects.requireNonNull(builder.oracleHome));
    envMap.put(EnvVar.ORACLE_BASE.name(), Objects.requireNonNull(builder.oracleBase));
    envMap.put(EnvVar.TNS_ADMIN.name(), Objects.requireNonNull(builder.tnsAdmin));
    envMap.put(EnvVar.LDAP_ADMIN.name(), Objects.requireNonNull(builder.ldapAdmin));
  }

  /**
   * Parse customEnv into a map of key-value pairs.
   * <p/>
   * The maintained environment variables ORACLE_SID, ORACLE_HOME, TNS_ADMIN and LDAP_ADMIN are skipped;
   * ORACLE_BASE is only taken when its value is empty, which marks it for removal.
   *
   * @param customEnv - String containing custom env variables
   *
   * @return Map<String, String> containing the parsed Key-Value pairs
   */
  private Map<String, String> getCustomEnv(String customEnv) {
    Map<String, String> rMap = new HashMap<>();
    //N/A mean custom env is not set.
    if (customEnv.equals("N/A")) {
      return rMap;
    }
    //HAVE ATTENTION THIS PATTERN IS USED WITH Matcher.find()
    Matcher envMatcher = getVariablePattern().matcher(customEnv);
    // find picks out each NAME=value occurrence anywhere in the string, and separators are not
    // checked. For example, "PATH=/u01/bin,FOO=x" yields PATH=/u01/bin and FOO=x, because a comma
    // ends the value.
    while (envMatcher.find()) {
      String envName = envMatcher.group(1);
      String envValue;
      if (!(envName.equals(EnvVar.ORACLE_SID.name()) || envName.equals(EnvVar.ORACLE_HOME.name())
          || envName.equals(EnvVar.TNS_ADMIN.name()) || envName.equals(EnvVar.LDAP_ADMIN.name()))) {
        if (!envName.equals(EnvVar.ORACLE_BASE.name())) {
          envValue = envMatcher.group(2);
        } else {
          // Only an empty ORACLE_BASE is taken, as in "ORACLE_BASE=,X=1", and it becomes the
          // removal marker. A non-empty one is skipped, so the builder's base stays.
          if (envMatcher.group(2).equals("")) {
            envValue = "N/A"; //force environment variable removal from process.
          } else {
            continue;
          }
        }
        // If a name repeats, the later occurrence overwrites the earlier one.
        rMap.put(envName, envValue);
      }
    }
    return rMap;
  }

  /**
   * Method to set default environment variables for autoupgrade internal use
   * <p/>
   */
  private void setDefaultEnv(String envPath) {
    //TWO_TASK and PERL5LIB are removed from the process environment.
    envMap.put(EnvVar.TWO_TASK.name(), "N/A");
    // Both of these are always removed unless the custom env supplies a value.
    envMap.put(EnvVar.PERL5LIB.name(), "N/A");
    // ORACLE_PATH and SQLPATH both point at envPath, which by default is the work dir joined with
    // the SQL file directory.
    envMap.put(EnvVar.ORACLE_PATH.name(), envPath);
    //AutoUpgrade internal path.
    envMap.put(EnvVar.SQLPATH.name(), envPath);
    // On Windows LOCAL is removed; elsewhere LANG is pinned so output text is English UTF-8.
    if (Constants.IS_WINDOWS) {
      envMap.put(EnvVar.LOCAL.name(), "N/A");
    } else {
      envMap.put(EnvVar.LANG.name(), "en_US.UTF-8");
    }
  }

  /**
   * It will add the environment attributes to the provided process
   *
   * @param processEnv - Map representing environment to be set for the process
   * @param logger - {@code UpgLogger} to be used to write messages to the log file.
   *
   */
  public void addEnvToProcess(Map<String, String> processEnv, UpgLogger logger) {
    // Mutates the caller's map in place. Variables that are not in envMap are left as they are.
    for (Map.Entry<String, String> e : envMap.entrySet()) {
      if (e.getValue() != null && !e.getValue().equals("N/A")) {
        logger.debug("Adding Env [" + e.getKey() + "]=[" + e.getValue() + "]");
        processEnv.put(e.getKey(), e.getValue());
      } else {
        logger.debug("Removing Env [" + e.getKey() + "]");
        processEnv.remove(e.getKey());
      }
    }
    // Logs every variable with its value, including the ones that were removed.
    logger.info("[" + this.toString() + "]");
  }

  public String getOracleSid() {
    return envMap.get(EnvVar.ORACLE_SID.name());
  }

  public String getOracleHome() {
    return envMap.get(EnvVar.ORACLE_HOME.name());
  }

  public Optional<String> getOracleBase() {
    return getEnvValue(EnvVar.ORACLE_BASE);
  }

  public Optional<String> getTNSAdmin() {
    return getEnvValue(EnvVar.TNS_ADMIN);
  }

  public Optional<String> getLDAPAdmin() {
    return getEnvValue(EnvVar.LDAP_ADMIN);
  }

  /**
   * Treats both null and "N/A" as absent. getOracleSid and getOracleHome return the raw value, so
   * they can return "N/A".
   */
  public Optional<String> getEnvValue(EnvVar key) {
    String value = envMap.get(key.name());
    if (value != null && !value.equals("N/A")) {
      return Optional.of(value);
    } else {
      return Optional.empty();
    }
  }

  public SelectDB getSelectDB() {
    return selectDB;
  }

  /**
   * Replaces each schar+NAME+echar with that variable's value. For example, with schar '$', echar
   * null and ORACLE_HOME=/u01/db, "$ORACLE_HOME/bin" becomes "/u01/db/bin". Values are inserted as
   * stored, so a removed variable inserts the text "N/A".
   */
  public String replaceWithEnv(final String str, final char schar, final Character echar) {
    String finalString = str;
    for (Map.Entry<String, String> e : envMap.entrySet()) {
      finalString = finalString.replace(schar + e.getKey() + (echar != null ? echar : ""),
          e.getValue());
    }
    return finalString;
  }

  /**
   * Static factories
   */

  public static ExecutionEnv getSourceEnv(UpgradeConfig upgcfg) {
    return new ExecutionEnvBuilder(upgcfg, SelectDB.SOURCE).build();
  }

  public static ExecutionEnv getTargetEnv(UpgradeConfig upgcfg) {
    WorkOption workOption = upgcfg.getWorkOption();
    // Only unplugRelocate, in-place upgrades and noncdb2pdb get a plain TARGET env. Every other
    // work option runs against the target CDB.
    if (workOption == WorkOption.unplugRelocate
        || workOption.isInPlaceUpgrade()
        || workOption == WorkOption.noncdb2pdb) {
      return new ExecutionEnvBuilder(upgcfg, SelectDB.TARGET).build();
    } else {
      return getTargetCDBEnv(upgcfg);
    }
  }

  public static ExecutionEnv getTargetCDBEnv(UpgradeConfig upgcfg) {
    return new ExecutionEnvBuilder(upgcfg, SelectDB.TARGET_CDB).build();
  }

  public static ExecutionEnv getEnv(UpgradeConfig upgcfg, SelectDB selectDB) {
    switch (selectDB) {
      case SOURCE:
        return getSourceEnv(upgcfg);
      // Goes through getTargetEnv, so asking for TARGET can return a TARGET_CDB environment.
      case TARGET:
        return getTargetEnv(upgcfg);
      case TARGET_CDB:
        return getTargetCDBEnv(upgcfg);
      default:
        throw new IllegalStateException(selectDB.name());
    }
  }

  public static ExecutionEnv getEmptyEnv() {
    // Passing the marker as the home means ORACLE_HOME, like the other maintained variables, is
    // removed from the process.
    return getOracleHomeOnlyEnv("N/A");
  }

  public static ExecutionEnv getOracleHomeOnlyEnv(String oracleHome) {
    return new ExecutionEnvBuilder(oracleHome).build();
  }

  /**
   * Replace environment for the workdir.
   * @param workDir - working directory to be used
   */
  public void setWorkDir(String workDir) {
    this.workDir = workDir;
    // WORKDIR enters the map only here. ORACLE_PATH and SQLPATH become the bare work dir, without
    // the SQL file subdirectory the builder appends.
    envMap.put("WORKDIR", workDir);
    envMap.put("ORACLE_PATH", workDir);
    envMap.put("SQLPATH", workDir);
  }

  String getWorkDir() {
    return workDir;
  }

  private static Pattern getVariablePattern() {
    // Values may contain word characters plus backslash, ';' and ':' on Windows, or '/' and ':'
    // elsewhere.
    String extraChars = Constants.IS_WINDOWS ? "|\\\\|;|:" : "|/|:";
    return Pattern.compile("(\\w+)=([\\w" + extraChars + "]*)");
  }

  /**
   * Requires the whole string to be NAME=value pairs, each joined by an optional comma. "A=1,B=/x"
   * matches, while "A=1 B=2" fails because of the space.
   */
  public static Pattern getParameterPattern() {
    String varPatternStr = getVariablePattern().toString();
    String variableDelimiter = ",?";
    return Pattern
        .compile("^" + varPatternStr + "(" + variableDelimiter + varPatternStr + ")*$");
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : envMap.entrySet()) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append("(").append(e.getKey()).append("=").append(e.getValue()).append(")");
    }
    return sb.toString();
  }

  /**
   *
   * This class is used to build {@code ExecutionEnv} instance.
   *
   */
  public static class ExecutionEnvBuilder {

    private final UpgradeConfig upgcfg;
    private final String oracleHome;
    private final SelectDB selectDB;

    /**
     * These "N/A" defaults stay only for the home-only constructor or until a setter replaces
     * them.
     */
    private String oracleSid = "N/A";
    private String oracleBase = "N/A";
    private String tnsAdmin = "N/A";
    private String ldapAdmin = "N/A";
    private String workDir;
    private String envPath;

    public ExecutionEnvBuilder(UpgradeConfig upgcfg, SelectDB selectDB) {
      this.upgcfg = upgcfg;
      // Since !isTargetCDB() holds for SOURCE and TARGET, the target CDB name is used as the SID
      // only for TARGET_CDB when the work option is not unplugRelocate.
      if (upgcfg.getWorkOption() == WorkOption.unplugRelocate
          || selectDB.isSource()
          || !selectDB.isTargetCDB()) {
        this.oracleSid = Objects.requireNonNull(upgcfg.getSID());
      } else {
        this.oracleSid = Objects.requireNonNull(upgcfg.getTargetCdb());
      }
      // SOURCE takes the source values; TARGET and TARGET_CDB both take the target values.
      this.oracleHome = Objects
          .requireNonNull(selectDB.isSource() ? upgcfg.getSourceHome() : upgcfg.getTargetHome());
      this.oracleBase = Objects
          .requireNonNull(selectDB.isSource() ? upgcfg.getSourceBase() : upgcfg.getTargetBase());
      this.tnsAdmin = Objects.requireNonNull(selectDB.isSource() ? upgcfg.getSourceTnsAdminDir()
          : upgcfg.getTargetTnsAdminDir());
      this.ldapAdmin = Objects.requireNonNull(selectDB.isSource() ? upgcfg.getSourceLdapAdminDir()
          : upgcfg.getTargetLdapAdminDir());

      this.workDir = getDefaultWorkingDir(upgcfg);
      this.selectDB = selectDB;
      // envPath is fixed at this point, so a later setWorkDir on the builder does not change it
      // unless setEnvPath is also called.
      this.envPath = String
          .join(Constants.DIR_SEP, workDir, Settings.getInstance().getSqlFileDir());
    }

    /**
     * With no config, build uses the single-argument constructor: no custom env, no
     * ORACLE_UNQNAME, and ORACLE_PATH and SQLPATH set to the temp directory.
     */
    public ExecutionEnvBuilder(String oracleHome) {
      this.upgcfg = null;
      this.oracleHome = oracleHome;
      workDir = getDefaultWorkingDir(null);
      envPath = workDir;
      selectDB = SelectDB.SOURCE;
    }

    /**
     * These setters accept null, but build then fails in requireNonNull.
     */
    public ExecutionEnvBuilder oracleSid(String oracleSid) {
      this.oracleSid = oracleSid;
      return this;
    }

    public ExecutionEnvBuilder oracleBase(String oracleBase) {
      this.oracleBase = oracleBase;
      return this;
    }

    public ExecutionEnvBuilder tnsAdmin(String tnsAdmin) {
      this.tnsAdmin = tnsAdmin;
      return this;
    }

    public ExecutionEnvBuilder ldapAdmin(String ldapAdmin) {
      this.ldapAdmin = ldapAdmin;
      return this;
    }

    public ExecutionEnvBuilder setWorkDir(String workDir) {
      this.workDir = workDir;
      return this;
    }

    public ExecutionEnvBuilder setEnvPath(String envPath) {
      this.envPath = envPath;
      return this;
    }

    public ExecutionEnv build() {
      if (this.upgcfg != null) {
        return new ExecutionEnv(this.upgcfg, this);
      } else {
        return new ExecutionEnv(this);
      }
    }

    private String getDefaultWorkingDir(UpgradeConfig upgcfg) {
      if (upgcfg == null) {
        return Constants.TMP_DIR;
      }
      // Creates the log directory if it is missing. If mkdirs fails, an IllegalStateException is
      // thrown and no environment is built.
      File workDir = new File(upgcfg.getLogDir());
      if (!workDir.isDirectory()) {
        if (!workDir.mkdirs()) {
          throw new IllegalStateException(
              Language.getInstance().txt("EE_MSG_1"));
        }
      }
      return workDir.getAbsolutePath();
    }
  }
}
