/*
 * Resolves the file and directory locations for the run from the command line and the user
 * configuration file and records them on SettingsGear before passing it on. It picks the internal
 * settings file, requires the user configuration to be readable and parses it. The global log
 * directory comes from the configured global value, or by default from the first Oracle base found
 * for the configured homes, or else the temporary directory. Zip mode records only the zip
 * destination, SID list and log locations and returns early. Otherwise it creates the logs base
 * and its config_files, lock and sql subdirectories and records the state file, lock file and
 * parser.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.OracleHomeValidator;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;

import org.apache.commons.cli.CommandLine;

/**
 * Takes care of establishing priorities among the command line parameters.
 */
public final class GlobalConstants extends CLILink {

  private final Language lang = Language.getInstance();

  @Override
  public void process(SettingsGear cnf) {
    if (cnf.isDebug()) {
      StdUtil.errPrintln(getClass().getName());
    }
    CommandLine optionsList = cnf.getOptionsList();
    String internalConfigFile;
    // "default" is the marker ContextFinder checks before it compares the internal file's
    // checksum.
    if (optionsList.hasOption(CliOption.SETTINGS.val())) {
      internalConfigFile = optionsList.getOptionValue(CliOption.SETTINGS.val());
    } else {
      internalConfigFile = "default";
    }
    // Some parts of AutoUpgrade require the configuration file to boot.
    String configVal = cnf.getUserConfigFile();
    File usrConfigFile = new File(configVal);
    // An unreadable user configuration file stops the run before any parsing or directory
    // creation.
    if (!usrConfigFile.canRead()) {
      throw new ConfigurationError(lang.txt("OP_READ_FILE_ERROR", usrConfigFile.getAbsolutePath()));
    }

    String userConfigFile = usrConfigFile.getAbsolutePath();

    if (cnf.isZip()) {
      String zipDest;
      if (optionsList.hasOption(CliOption.ZIP_DESTINATION.val())) {
        zipDest = optionsList.getOptionValue(CliOption.ZIP_DESTINATION.val());
      } else {
        // The absolute form of the empty path is the current working directory.
        zipDest = Paths.get("").toAbsolutePath().toString();
      }
      File zipDestination = new File(zipDest);
      String zipDestinationAbsolutePath = zipDestination.getAbsolutePath();
      // An existing directory is accepted; otherwise mkdirs is tried. A failure, including a plain
      // file already at that path, raises OP_ZIP_ERROR.
      if (!(zipDestination.exists() && zipDestination.isDirectory() || zipDestination.mkdirs())) {
        throw new ConfigurationError(lang.txt("OP_ZIP_ERROR", zipDestinationAbsolutePath));

      }
      List<String> listSID;
      if (optionsList.hasOption(CliOption.SID.val())) {
        // The SID option is split on commas with no trimming: "db1,db2" gives db1 and db2, while
        // "db1, db2" gives " db2".
        listSID = Arrays.asList(optionsList.getOptionValue(CliOption.SID.val()).split(","));
      } else {
        listSID = Collections.emptyList();
      }
      // In zip mode the log location is neither checked for being absolute nor created.
      FileParser configFileParser = getConfigFileParser(userConfigFile);
      File globalLogsLocationBase = new File(getLogsLocation(configFileParser, cnf));
      String configFilesBasePart = "cfgtoollogs" + Constants.FILE_SEP + "upgrade" + Constants.FILE_SEP + "auto";
      cnf.setSID(listSID);
      cnf.setZipDestination(zipDestinationAbsolutePath);
      cnf.setLogsBase(globalLogsLocationBase + Constants.FILE_SEP + configFilesBasePart);
      cnf.setUserConfigFile(userConfigFile);
      cnf.setGlobalLogsBase(globalLogsLocationBase.getAbsolutePath());
      nextLink(cnf);
      return;
    }
    FileParser configFileParser = getConfigFileParser(userConfigFile);

    File globalLogsLocationBase = new File(getLogsLocation(configFileParser, cnf));
    String glbLogsBase = globalLogsLocationBase.getAbsolutePath();

    // isAbsolute is tested on the path as configured, so a relative log directory value is
    // rejected even though the message shows its absolute form.
    if (!globalLogsLocationBase.isAbsolute()) {
      throw new ConfigurationError(lang.txt("GC_ERR_CREATE_6", glbLogsBase));
    } else if (!(globalLogsLocationBase.exists() && globalLogsLocationBase.isDirectory())) {
      if (!globalLogsLocationBase.mkdirs()) {
        throw new ConfigurationError(lang.txt("GC_ERR_CREATE_5", glbLogsBase));
      }
    }

    // With a global base of /u01/logs, logsBase is /u01/logs/cfgtoollogs/upgrade/auto, and
    // config_files, lock and sql sit under it (Unix separator).
    String configFilesBasePart = String.join(Constants.FILE_SEP, "cfgtoollogs", "upgrade", "auto");
    String logsBase = String.join(Constants.FILE_SEP, glbLogsBase, configFilesBasePart);
    String configFilesBase = String.join(Constants.FILE_SEP, logsBase, "config_files");
    String lockFileBase = String.join(Constants.FILE_SEP, logsBase, "lock");
    String sqlFileBase = String.join(Constants.FILE_SEP, logsBase, "sql");

    File fLogsBase = new File(logsBase);

    if (!(fLogsBase.exists() && fLogsBase.isDirectory())) {
      if (!fLogsBase.mkdirs()) {
        throw new ConfigurationError(lang.txt("GC_ERR_CREATE_1", configFilesBasePart, glbLogsBase));
      }
    }
    createConfigDir(configFilesBase);
    createConfigDir(lockFileBase);
    createConfigDir(sqlFileBase);

    String stateFile = configFilesBase + Constants.FILE_SEP + Parameters.JOBS_TABLE.val();
    String lockFile = lockFileBase + Constants.FILE_SEP + "lock";
    cnf.setLogsBase(logsBase);
    cnf.setGlobalLogsBase(glbLogsBase);
    cnf.setConfigFilesBase(configFilesBase);
    cnf.setUserConfigFile(userConfigFile);
    cnf.setConfigFileParser(configFileParser);
    cnf.setInternalConfigFile(internalConfigFile);
    cnf.setStateFile(stateFile);
    cnf.setLockFile(lockFile);
    cnf.setSqlFileDir(sqlFileBase);
    nextLink(cnf);
  }

  /**
   * A parse failure prints an error and returns null. Callers then fall back to the default log
   * location, and the non-zip path stores the null parser on cnf.
   */
  private FileParser getConfigFileParser(String userConfigFile) {
    try {
      return FileParser.newInstance(userConfigFile);
    } catch (IOException e) {
      StdUtil.errPrintln(lang.txt("GC_ERR_CREATE_3", e.getMessage()));
      return null;
    }
  }

  /**
   * Default location: <oracle base>/cfgtoollogs/autoupgrade, or TMP_DIR/autoupgrade when no base
   * is found. The global-log-dir flag on cnf is only set when a parser exists.
   */
  private String getLogsLocation(FileParser configFileParser, SettingsGear cnf) {
    String oracleBase = getOracleBaseFromConfig(configFileParser);
    String defaultDir = oracleBase != null ? String.join(Constants.FILE_SEP, oracleBase, "cfgtoollogs")
        : Constants.TMP_DIR;
    String defaultLocation = String.join(Constants.FILE_SEP, defaultDir, "autoupgrade");
    if (configFileParser == null) {
      StdUtil.errPrintln(lang.txt("GC_ERR_CREATE_4", defaultLocation));
      return defaultLocation;
    }
    String path = configFileParser.getPropertyValue("global",
        ConfigParameters.autoUpgLogDir.getName());
    boolean globalDirSpecified = path != null;
    cnf.setGlobalLogDirSet(globalDirSpecified);
    if (!globalDirSpecified) {
      StdUtil.errPrintln(lang.txt("GC_ERR_CREATE_4", defaultLocation));
      return defaultLocation;
    }
    return path;
  }

  /**
   * Keys ending in a .sid entry give a prefix, for example "upg1.sid" gives "upg1". The Oracle
   * base utility runs for both homes of that prefix, and "N/A" results are dropped. The TreeSet
   * returns the lexicographically smallest base, so /u01/app/oracle wins over /u02/base.
   */
  private String getOracleBaseFromConfig(FileParser configFileParser) {
    if (configFileParser == null) {
      return null;
    }
    Set<String> oracleBases = new TreeSet<>();
    Enumeration<?> maps = configFileParser.getProperties().propertyNames();
    while (maps.hasMoreElements()) {
      String key = (String) maps.nextElement();
      Pattern sidPattern = Pattern.compile("(.+)\\.sid");
      Matcher sidMatcher = sidPattern.matcher(key);
      if (sidMatcher.find()) {
        String prefix = sidMatcher.group(1);
        String ohSource = configFileParser
            .getOrDefault(prefix + "." + ConfigParameters.sourceHome.getName(), "N/A");
        String orabaseSource = OracleHomeValidator.runUtility(ohSource, OracleHomeValidator.OhUtility.orabase);

        if (!orabaseSource.equals("N/A")) {
          oracleBases.add(orabaseSource);
        }

        String ohTarget = configFileParser
            .getOrDefault(prefix + "." + ConfigParameters.targetHome.getName(), "N/A");
        String orabaseTarget = OracleHomeValidator.runUtility(ohTarget, OracleHomeValidator.OhUtility.orabase);

        if (!orabaseTarget.equals("N/A")) {
          oracleBases.add(orabaseTarget);
        }
      }
    }
    return !oracleBases.isEmpty() ? oracleBases.iterator().next() : null;
  }

  /**
   * An existing directory is kept; otherwise it is created with its parents, and failure raises
   * GC_ERR_CREATE_2.
   */
  private void createConfigDir(String path) {
    File dir = new File(path);
    if (!(dir.exists() && dir.isDirectory())) {
      if (!dir.mkdirs()) {
        throw new ConfigurationError(lang.txt("GC_ERR_CREATE_2", dir.getAbsolutePath()));
      }
    }
  }

}
