/*
 * Builds a configuration file on the fly when the command line gives either a preupgrade option
 * string or inline config values instead of a ready-made file. process picks one of two paths.
 * processPreupgrade parses comma-separated key=value pairs, checks them, fills gaps from
 * ORACLE_HOME_ENV, ORACLE_SID_ENV and TNS_ADMIN_ENV, and writes one database entry.
 * processConfigFree copies the given entries under numbered prefixes. Both derive a timestamped
 * path, call makeConfigFile to move any old file aside and create the parent directory, then write
 * the lines with Utilities.writeAryToFile; the path ends up on the gear as the user config file.
 */
package oracle.upgrade.autoupgrade.config.links;

import static oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_HOME_ENV;
import static oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_SID_ENV;
import static oracle.upgrade.autoupgrade.utils.schema.Constants.TNS_ADMIN_ENV;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PreupgradeOption;
import oracle.upgrade.commons.security.Security;

import org.apache.commons.cli.CommandLine;

/**
 * Chain link whose only output is the config file path it stores on the gear; it always hands the
 * gear on to the next link afterwards.
 */
public class PreCreateConfig extends CLILink {

  private final Language lang = Language.getInstance();

  @Override
  public void process(SettingsGear gear) {
    if (gear.isDebug()) {
      StdUtil.errPrintln(this.getClass().getName());
    }

    CommandLine optionsList = gear.getOptionsList();
    String configVal;

    // The preupgrade option wins: when it is present, processConfigFree never runs, so any inline
    // config values are not used.
    if (optionsList.hasOption(CliOption.PREUPGRADE.val())) {
      configVal = processPreupgrade(gear);
    } else {
      configVal = processConfigFree(gear);
    }

    // When processConfigFree had no inline values, this is just the value of the config option as
    // given, and no file was generated.
    gear.setUserConfigFile(configVal);
    nextLink(gear);
  }

  /**
   * Returns the trimmed text after the first '=' when value has the form parameter=..., ignoring
   * case and spaces around the key; otherwise null. For parameter sid, ' SID = db1' gives 'db1',
   * 'sid=' gives an empty string that callers reject, and 'sidx=1' gives null because only spaces
   * may sit between key and '='. parameter is put into the regex as is, so it must hold no regex
   * metacharacters.
   */
  private String getParameterVal(String value, String parameter) {
    StringBuffer paraPattern = new StringBuffer("\\s*").append(parameter).append("\\s*=.*");
    Pattern pattern = Pattern.compile(paraPattern.toString(), Pattern.CASE_INSENSITIVE);
    if (pattern.matcher(value).matches()) {
      return value.substring(value.indexOf("=") + 1).trim();
    }
    return null;

  }

  /**
   * Turns the preupgrade string into one database under the AutoUpgrade1 prefix plus a global log
   * directory, writes it and returns the path. Unknown keys, empty values, a missing password,
   * both PDB lists, or neither target version nor target home outside POSTFIXUPS all raise
   * ConfigurationError before the file path is touched; missing home or SID fail later, after
   * makeConfigFile has run.
   */
  private String processPreupgrade(SettingsGear gear) {
    String opValues = gear.getPreupgrade();
    DeployMode deployMode = gear.getDeployMode();

    if (opValues == null) {
      throw new ConfigurationError(lang.txt("PREUPGRADE_VALUE_NOT_NULL"));
    }
    // With no deploy mode given, the run defaults to ANALYZE, and the default is written back so
    // the gear and the generated entries agree on the mode.
    if (deployMode == null) {
      deployMode = DeployMode.ANALYZE;
      gear.setDeployMode(deployMode);
    }

    // parse preupgrade=, values
    String[] values = opValues.split(",");
    // Each is* flag records that its key appeared; the paired string keeps the last value seen, so
    // a repeated key overwrites the earlier one.
    boolean isTargetCDB = false;
    String targetCDB = "";
    boolean isTargetVersion = false;
    String targetVersion = "";
    boolean isInclusion = false;
    String inclusion = "";
    boolean isExclusion = false;
    String exclusion = "";
    boolean isOH = false;
    String oh = "";
    boolean isSID = false;
    String sidString = "";
    boolean isTargetHome = false;
    String targetHomeString = "";
    boolean isDIR = false;
    String dirString = "";
    String prefix = "AutoUpgrade1.";
    List<String> configEntries = new ArrayList<String>();

    // Keys are tried in a fixed order and the first match wins; a piece matching no key stops
    // parsing with PREUPGRADE_INVALID_PARAMETER.
    for (String value : values) {
      value = value.trim();
      // A user key forces an interactive password prompt; without a console, such as when input is
      // redirected, pass stays null and the run fails.
      if (getParameterVal(value, PreupgradeOption.USER.getVal()) != null) {
        String user = getParameterVal(value, PreupgradeOption.USER.getVal());
        if (user.length() == 0) {
          throw new ConfigurationError(lang.txt("USER_INVALID"));
        }
        char[] pass = null;
        Console con = System.console();
        if (con != null) {
          StdUtil.println(lang.txt("ENTER_PASSWORD"));
          pass = con.readPassword();
        }
        if (pass == null) {
          throw new ConfigurationError(lang.txt("PASSWORD_INVALID"));
        }
        // User and password go only to Security and are never added to configEntries, so they do
        // not appear in the generated file.
        Security.reset();
        Security security = Security.newInstance();
        try {
          security.putUser(user.getBytes());
          ByteBuffer passBuf = Charset.defaultCharset().encode(CharBuffer.wrap(pass));
          byte[]  passByte = new byte[passBuf.remaining()];
          passBuf.get(passByte);
          security.putPass(passByte);
        } catch (AutoUpgException e) {
          throw new ConfigurationError(e.getMessage());
        }
      } else if (getParameterVal(value, PreupgradeOption.TARGET_CDB.getVal()) != null) {
        isTargetCDB = true;
        targetCDB = getParameterVal(value, PreupgradeOption.TARGET_CDB.getVal());
        if (targetCDB.length() == 0) {
          throw new ConfigurationError(lang.txt("PREUPGRADE_TARGET_CDB_INVALID"));
        }
      } else if (getParameterVal(value, PreupgradeOption.TARGET_VERSION.getVal()) != null) {
        isTargetVersion = true;
        targetVersion = getParameterVal(value, PreupgradeOption.TARGET_VERSION.getVal());
        if (targetVersion.length() == 0) {
          throw new ConfigurationError(lang.txt("PREUPGRADE_TARGET_VERSION_INVALID"));
        }
      } else if (getParameterVal(value, PreupgradeOption.TARGET_HOME.getVal()) != null) {
        isTargetHome = true;
        targetHomeString = getParameterVal(value, PreupgradeOption.TARGET_HOME.getVal());
        if (targetHomeString.length() == 0) {
          throw new ConfigurationError(lang.txt("PREUPGRADE_TARGET_HOME_INVALID"));
        }
      } else if (getParameterVal(value, PreupgradeOption.INCLUSION_LIST.getVal()) != null) {
        isInclusion = true;
        String pdbsString = getParameterVal(value, PreupgradeOption.INCLUSION_LIST.getVal());
        if (pdbsString.length() == 0) {
          throw new ConfigurationError(lang.txt("PREUPGRADE_INCLUSION_LIST_INVALID"));
        }
        // PDB lists are rewritten by converPDBList, so '(pdb1 pdb2)' is stored as 'pdb1,pdb2'.
        inclusion = converPDBList(pdbsString);

      } else if (getParameterVal(value, PreupgradeOption.EXCLUSION_LIST.getVal()) != null) {
        isExclusion = true;
        String exclusionString = getParameterVal(value, PreupgradeOption.EXCLUSION_LIST.getVal());
        if (exclusionString.length() == 0) {
          throw new ConfigurationError(lang.txt("PREUPGRADE_EXCLUSION_LIST_INVALID"));
        }
        exclusion = converPDBList(exclusionString);
      } else if (getParameterVal(value, PreupgradeOption.OH.getVal()) != null) {
        isOH = true;
        oh = getParameterVal(value, PreupgradeOption.OH.getVal());
        if (oh.length() == 0) {
          throw new ConfigurationError(lang.txt("PREUPGRADE_OH_INVALID"));
        }
      } else if (getParameterVal(value, PreupgradeOption.SID.getVal()) != null) {
        isSID = true;
        sidString = getParameterVal(value, PreupgradeOption.SID.getVal());
        if (sidString.length() == 0) {
          throw new ConfigurationError(lang.txt("PREUPGRADE_SID_INVALID"));
        }
      } else if (getParameterVal(value, PreupgradeOption.DIR.getVal()) != null){
        isDIR = true;
        dirString = getParameterVal(value, PreupgradeOption.DIR.getVal());
        if (dirString.length() == 0) {
          throw new ConfigurationError(lang.txt("PREUPGRADE_DIR_INVALID"));
        }
      } else {
        throw new ConfigurationError(lang.txt("PREUPGRADE_INVALID_PARAMETER", value));
      }

    }

    //target version or target home required.
    if (!isTargetVersion && !isTargetHome && deployMode != DeployMode.POSTFIXUPS) {
      throw new ConfigurationError(lang.txt("PREUPGRADE_REQUIRE_TARGET_VERSION_OR_HOME"));
    }

    //only one can exist.

    if (isInclusion && isExclusion) {
      throw new ConfigurationError(lang.txt("PREUPGRADE_EXCLUSION_INCLUSION_INVALID"));
    }

    // The 14-digit, second-resolution timestamp names the new file and also suffixes any backup
    // made by makeConfigFile, so two runs in the same second produce the same name.
    SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
    String formattedDate = dt.format(new Date());
    CommandLine cli = gear.getOptionsList();
    String configVal;
    // An explicit config option fixes the output path; otherwise the file goes into the dir value,
    // or into an autoupgrade folder under TMP_DIR.
    if (cli.hasOption(CliOption.CONFIG.val())) {
      configVal = cli.getOptionValue(CliOption.CONFIG.val());
    } else {
      if (isDIR) {
        configVal = dirString + Constants.FILE_SEP + "autoupgrade" + formattedDate + ".cfg";
      } else {
        configVal = Constants.TMP_DIR + Constants.FILE_SEP + "autoupgrade" + Constants.FILE_SEP + "autoupgrade" + formattedDate + ".cfg";
      }
    }
    // Must run before the write: it moves any existing file at this path aside and makes sure the
    // parent directory exists.
    makeConfigFile(configVal, formattedDate);

    // Resolved to an absolute path so that a relative config value still yields a full log
    // directory.
    File configDir = new File(configVal).getAbsoluteFile().getParentFile();
    if (isDIR) {
      configEntries.add("global."  
                        + ConfigParameters.autoUpgLogDir.getName() + "=" + dirString);
      configEntries.add("AutoUpgrade1.log_dir=" + dirString);
      StdUtil.println(lang.txt("PRECC_M1", dirString));
    } else {
      configEntries.add("global."  
                        + ConfigParameters.autoUpgLogDir.getName() + "=" + configDir.toString());
      configEntries.add("AutoUpgrade1.log_dir=" + configDir.toString());
      StdUtil.println(lang.txt("PRECC_M1", configDir.toString()));
    }

    // Source home and SID come from the option when given, otherwise from the environment
    // constants; with neither source, the run fails.
    if (isOH) {
      configEntries.add("AutoUpgrade1." +  ConfigParameters.sourceHome.getName() + "=" + oh);
    } else {
      if (ORACLE_HOME_ENV == null || ORACLE_HOME_ENV.length() == 0) {
        throw new ConfigurationError(lang.txt("PREUPGRADE_REQUIRE_OH"));
      }
      configEntries.add("AutoUpgrade1." +  ConfigParameters.sourceHome.getName() + "=" + ORACLE_HOME_ENV);
    }
    if (isSID) {
      configEntries.add("AutoUpgrade1." +  ConfigParameters.sid.getName()  + "=" + sidString);
    } else {
      if (ORACLE_SID_ENV == null || ORACLE_SID_ENV.length() == 0) {
        throw new ConfigurationError(lang.txt("PREUPGRADE_REQUIRE_SID"));
      }
      configEntries.add("AutoUpgrade1." +  ConfigParameters.sid.getName()  + "=" + ORACLE_SID_ENV);
    }

    // TNS_ADMIN from the environment is filed as the target side in upgrade or postfixups mode and
    // as the source side in every other mode.
    if (TNS_ADMIN_ENV != null && TNS_ADMIN_ENV.length() != 0) {
      if (deployMode.isUpgradeOrPostFixups()) {
        configEntries.add("AutoUpgrade1." + ConfigParameters.targetTnsAdminDir.getName()
                       + "=" + TNS_ADMIN_ENV);
      } else {
        configEntries.add("AutoUpgrade1." + ConfigParameters.sourceTnsAdminDir.getName()
                       + "=" + TNS_ADMIN_ENV);
      }
    }

    // Without an explicit target home, upgrade or postfixups mode reuses ORACLE_HOME_ENV as target
    // home; other modes leave it unset.
    if (isTargetHome) {
      configEntries.add("AutoUpgrade1." + ConfigParameters.targetHome.getName() + "=" + targetHomeString);
    } else {
      if (deployMode.isUpgradeOrPostFixups()) {
        configEntries.add("AutoUpgrade1." + ConfigParameters.targetHome.getName() + "=" + ORACLE_HOME_ENV);
      }
    }  
    if (isTargetVersion) {
      configEntries.add("AutoUpgrade1." + ConfigParameters.targetVersion.getName() + "=" + targetVersion);
    } 

    if (isTargetCDB) {
      configEntries.add("AutoUpgrade1." + ConfigParameters.targetCdb.getName() + "=" + targetCDB);
    } 
    if (isExclusion) {
      configEntries.add("AutoUpgrade1." + ConfigParameters.exclusion_list.getName() + "=" + exclusion);
    }
    if (isInclusion) {
      configEntries.add("AutoUpgrade1." +ConfigParameters.pdbs.getName() + "=" + inclusion);
    }
 
    // Write failures are rewrapped as ConfigurationError so callers handle a single error type.
    try {
      Utilities.writeAryToFile(configEntries, configVal);
      return configVal;
    } catch (UpgException e) {
      throw new ConfigurationError(e.getMessage());
    }

  }

  /**
   * Strips one pair of enclosing parentheses and joins whitespace-separated names with commas, so
   * '(a  b c)' becomes 'a,b,c'. Commas already in the text stay inside a name.
   */
  private String converPDBList(String pdbsString) {
    StringBuffer sb = new StringBuffer();
    if (pdbsString.startsWith("(") && pdbsString.endsWith(")")) {
      pdbsString = pdbsString.substring(1, pdbsString.length() - 1);
    }
    String[] pdbs = pdbsString.split("\\s+");
    for (String pdb : pdbs) {
      if (sb.length() == 0) {
       sb.append(pdb.trim());
      } else {
        sb.append("," + pdb.trim());
      }
    }
    return sb.toString();
  }

  /**
   * If a file already exists at the path, it is renamed by appending the timestamp, so x.cfg
   * becomes x.cfg followed by the 14 digits; a failed move raises ConfigurationError. The parent directory must
   * then exist as a directory or be creatable, else MKDIRS_ERROR is raised.
   */
  private void  makeConfigFile(String configValue, String formattedDate) {
      File configFile = new File(configValue);
      String configPath = configFile.getAbsolutePath();
      Path path = Paths.get(configPath);
      File configDir = path.getParent().toFile();
      if (configFile.exists()) {
        String fileName = configFile.toString() + formattedDate;
        Path destPath = Paths.get (fileName);
        try {
          Files.move(path, destPath);
        } catch (IOException e) {
          throw new ConfigurationError(e.getMessage());
        }
      }
      // mkdirs is tried only when the parent is not already a directory; if a plain file has that
      // name, mkdirs fails and the error follows.
      if ((configDir.isDirectory() && configDir.exists()) || configDir.mkdirs()) {

      } else {
        throw new ConfigurationError(lang.txt("MKDIRS_ERROR", configPath));
      }
  }

  /**
   * With no inline values, returns the config option value unchanged (null if that option is
   * absent) and writes nothing. Otherwise values are comma-separated entries where a lone '*'
   * starts the next database; entries containing 'global.' go to the global section and the rest
   * get an AutoUpgradeN. prefix.
   */
  private String processConfigFree(SettingsGear gear) {
    CommandLine cli = gear.getOptionsList();
    String configValues = gear.getConfigValues();

    if (configValues == null) {
      return cli.getOptionValue(CliOption.CONFIG.val());
    }

    String[] values = configValues.split(",");
    int dbEntries = 1;
    String prefix = "AutoUpgrade1.";
    String globalLogDirName = "";
    boolean isSid = false;
    boolean isSourceHome = false;
    boolean isTargetHome = false;
    boolean isTargetVersion = false;
    boolean isGlobalLogDir = false;
    String globalprefix = "global.";
    List<String> configEntries = new ArrayList<String>();

    configEntries.add(lang.txt("CONFIG_VALUES_COMMENT"));
    configEntries.add(lang.txt("CONFIG_VALUES_DBENTRY", globalprefix));
    // The first pass only gathers global entries and notes which keys appear anywhere, by
    // lowercase substring match, so these flags cover all databases, not just the first.
    for (String value : values) {

      if (value.toLowerCase().contains(globalprefix)) {
        configEntries.add(value);
      }
      if (value.toLowerCase().contains(ConfigParameters.sourceHome.getName())) {
        isSourceHome = true;
      } 
      if (value.toLowerCase().contains(ConfigParameters.targetHome.getName())) {
        isTargetHome = true;
      }
      if (value.toLowerCase().contains(ConfigParameters.targetVersion.getName())) {
        isTargetVersion = true;
      }
      if (value.toLowerCase().contains(ConfigParameters.sid.getName())) {
        isSid = true;
      }
      if (value.toLowerCase().contains(ConfigParameters.autoUpgLogDir.getName())) {
        // The greedy first group takes everything up to the last '=', so 'global.<name>=/logs'
        // yields '/logs' as the log directory.
        Pattern pattern = Pattern.compile("(.*)=(.*)");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
          isGlobalLogDir = true;
          globalLogDirName = matcher.group(2).trim();
        }
      }
    }

    String configVal;
    SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
    String formattedDate = dt.format(new Date());

    if (cli.hasOption(CliOption.CONFIG.val())) {
      configVal = cli.getOptionValue(CliOption.CONFIG.val());
    } else {
      // Without a config option, the file sits in the given global log dir, or else in an
      // autoupgrade folder under TMP_DIR, and is named autoupgrade plus timestamp plus .cfg.
      if (isGlobalLogDir) {
        configVal = globalLogDirName;
      } else {
        configVal = Constants.TMP_DIR + Constants.FILE_SEP + "autoupgrade";
      }
      configVal = configVal + Constants.FILE_SEP + "autoupgrade" + formattedDate + ".cfg";
    }

    makeConfigFile(configVal, formattedDate);
    File configDir = new File(configVal).getAbsoluteFile().getParentFile();

    // A log dir entry is added only when the user gave none, and it points at the folder of the
    // generated file.
    if (!isGlobalLogDir) {
      configEntries.add("global."  
                        + ConfigParameters.autoUpgLogDir.getName() + "=" + configDir.toString());
    } 
    configEntries.add(lang.txt("CONFIG_VALUES_DBENTRY", prefix));
    // The second pass emits database entries in input order: dbEntries starts at 1 and each '*'
    // bumps it, so 'sid=a,*,sid=b' gives AutoUpgrade1.sid=a and AutoUpgrade2.sid=b, each section
    // preceded by its header line.
    for (String value : values) {
      if (value == null || value.isEmpty()) {
        continue;
      }
      if (value.equals("*")) {
        dbEntries++;
        prefix = "AutoUpgrade" + dbEntries + ".";
        configEntries.add(lang.txt("CONFIG_VALUES_DBENTRY", prefix));
      } else {
        if (value.toLowerCase().contains(globalprefix)) {

        } else {
          configEntries.add(prefix + value);
        }
      }
    }

    // Environment defaults are filled in only for a single database; with several, each entry must
    // carry its own values.
    if (dbEntries == 1) {
      DeployMode  deployMode = gear.getDeployMode();
      // With no source home given, ORACLE_HOME_ENV becomes the target home in upgrade or
      // postfixups mode and the source home otherwise.
      if (!isSourceHome) {
        if (deployMode != null && deployMode.isUpgradeOrPostFixups()) {
          configEntries.add(prefix + ConfigParameters.targetHome.getName() + "=" + ORACLE_HOME_ENV);
        } else {
          configEntries.add(prefix + ConfigParameters.sourceHome.getName() + "=" + ORACLE_HOME_ENV);
        }
      }
      if (!isTargetHome && oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_TARGET_HOME_ENV != null) {
        configEntries.add(prefix + ConfigParameters.targetHome.getName() + "=" + oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_TARGET_HOME_ENV);
      }
      if (!isTargetVersion && oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_TARGET_VERSION_ENV != null) {
        configEntries.add(prefix + ConfigParameters.targetVersion.getName() + "=" + oracle.upgrade.autoupgrade.utils.schema.Constants.ORACLE_TARGET_VERSION_ENV);
      }
      if (!isSid) {
        configEntries.add(prefix + ConfigParameters.sid.getName() + "=" + ORACLE_SID_ENV);
      }
    }

    try {
      Utilities.writeAryToFile(configEntries, configVal);
      return configVal;
    } catch (UpgException e) {
      throw new ConfigurationError(e.getMessage());
    }
  }

}
