package oracle.upgrade.commons.dbinspector.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The ChecksEngine object contains constants and wrapper methods executing
 * actions on the database (SQL query, operation on the PFILE, ...) making it
 * accessible to all checks.
 */
@SuppressWarnings("ConstantConditions")
public class ChecksEngine
{
  private static final String fixUpsFolder =
          "preupgrade/fixups/";

  public String getFixUpsFolder()
  {
    return fixUpsFolder;
  }

  public enum Unit
  {
    Bytes,
    KB,
    MB,
    GB,
    TB
  }

  private final Language lang;

  private final SteadyData steadyData;
  private final Map<String, String> constants;
  private final Map<String, Parameter> myParameters = new HashMap<>();
  private final Set<String> removedParams = new HashSet<>();
  private final ResourceBundle reservedUsersRoles;
  private final ComponentsInfo compInfo;
  private final Map<String, MiscPdbInfo> pdbInfo;
  private final ResourceBundle mandatoryUpgPfileInfo;

  private final UpgradeConfig uc;
  final ExecuteSql sql;
  final Database db;
  private final UpgLogger logger;
  // Storing all three PFILE Managers with class-wide access
  private final PFileManager pfBeforeUpgPFile;
  private final PFileManager pfDuringUpgPFile;
  private final PFileManager pfAfterUpgPFile;

  private final Stage stage;
  private final String filesBase;

  /**
   * unit test setup
   *
   * @param logger
   * @param uc
   * @param stage
   * @param steadyData
   */
  private ChecksEngine(final UpgLogger logger, final UpgradeConfig uc,
                       Stage stage, SteadyData steadyData)
  {
    lang = Language.getInstance();
    this.stage = stage;
    this.steadyData = Objects.requireNonNull(steadyData);
    this.constants = new HashMap<>();
    this.uc = uc;
    this.logger = logger;
    this.reservedUsersRoles = null;
    this.compInfo = null;
    this.pdbInfo = new HashMap<>();
    this.mandatoryUpgPfileInfo = null;
    this.filesBase = "";
    this.sql = null;
    this.db = null;
    this.pfBeforeUpgPFile = null;
    this.pfDuringUpgPFile = null;
    this.pfAfterUpgPFile = null;
  }

  public static ChecksEngine newTestInstance(UpgradeConfig uc, UpgLogger logger,
                                             Stage stage, SteadyData steadyData)
  {
    return new ChecksEngine(logger, uc, stage, steadyData);
  }

  /**
   * Faster Instance
   *
   * @param logger
   * @param uc
   * @param stage
   * @param beforeUpgPfile
   * @param duringUpgPFile
   * @param afterUpgPFile
   * @param steadyData
   * @param filesBase
   * @return
   */
  public static ChecksEngine newInstance(UpgLogger logger,
    UpgradeConfig uc, Stage stage, File beforeUpgPfile,
    File duringUpgPFile, File afterUpgPFile, SteadyData steadyData, String filesBase)
  {
    return new ChecksEngine(logger, uc, stage, beforeUpgPfile, duringUpgPFile, afterUpgPFile,
      steadyData, filesBase);
  }

  /**
   * @param logger
   * @param uc
   * @param stage
   * @param beforeUpgPfile
   * @param duringUpgPFile
   * @param afterUpgPFile
   * @param steadyData
   * @param filesBase
   */
  private ChecksEngine(final UpgLogger logger, final UpgradeConfig uc,
                       Stage stage, File beforeUpgPfile, File duringUpgPFile,
                       File afterUpgPFile, SteadyData steadyData,
                       String filesBase)
  {
    lang = Language.getInstance();
    this.stage = stage;
    this.steadyData = Objects.requireNonNull(steadyData);
    this.constants = steadyData.getConstants();
    this.uc = uc;
    this.logger = logger;
    // There is only a root that can have parameters
    if (uc.isCdb())
    {
      myParameters.putAll(steadyData.getMyParameters("CDB$ROOT"));
      removedParams.addAll(steadyData.getRemovedParams("CDB$ROOT"));
    }
    else
    {
      myParameters.putAll(steadyData.getMyParameters(uc.getSID()));
      removedParams.addAll(steadyData.getRemovedParams(uc.getSID()));
    }
    this.reservedUsersRoles = steadyData.getReservedUsersRoles();
    this.compInfo = steadyData.getCompInfo(true);
    this.pdbInfo = steadyData.getPdbInfo();
    this.mandatoryUpgPfileInfo = steadyData.getMandatoryUpgPfileInfo();
    this.filesBase = filesBase;

    this.sql = ExecuteSql.smartExec(logger, uc, stage);
    this.db = Database.useSmartDB(logger, uc, stage);

    pfBeforeUpgPFile = PFileManager.newInstance(beforeUpgPfile, logger, uc.getInstanceName());
    pfDuringUpgPFile = PFileManager.newInstance(duringUpgPFile, logger, uc.getInstanceName());
    pfAfterUpgPFile = PFileManager.newInstance(afterUpgPFile, logger, uc.getInstanceName());
  }


  //=============================================================================
  // private methods
  //=============================================================================

  /**
   * String manipulation helper method. This method processes a string and
   * replace constants with their value.
   *
   * @param source
   * @return
   */
  private String prepare(String source)
  {
    for (String key : constants.keySet())
    {
      source = source.replace(key, constants.get(key));
    }
    return source;
  }

  /**
   * @param constantName
   * @return
   */
  public String val(String constantName)
  {
    return constants.get(constantName);
  }

  /**
   * assemble several lines together
   *
   * @param lines
   * @return
   */
  public String assemble(String... lines)
  {
    final StringBuilder stringBuilder = new StringBuilder(5120);
    for (String line : lines)
    {
      stringBuilder.append(prepare(line)).append(Constants.NEW_LINE);
    }
    return stringBuilder.toString();
  }

  /**
   * Returns if a parameter is deprecated
   *
   * @param paramName
   * @return
   */
  final boolean parameterIsDeprecated(final String paramName)
  {
    return myParameters.containsKey(paramName)
            && myParameters.get(paramName).isDeprecated();
  }

  /**
   * Returns if a parameter is obsoleted
   *
   * @param paramName
   * @return
   */
  public boolean parameterIsObsoleted(final String paramName)
  {
    return myParameters.containsKey(paramName)
            && myParameters.get(paramName).isObsoleted();
  }

  /**
   * Returns if a parameter has default value
   *
   * @param paramName
   * @return
   */
  public boolean parameterIsDefault(final String paramName)
  {
    return myParameters.containsKey(paramName)
            && myParameters.get(paramName).isDefault();
  }

  /**
   * Returns if a parameter is removed
   *
   * @param paramName
   * @return
   */
  final boolean parameterIsRemoved(final String paramName)
  {
    return removedParams.contains(paramName);
  }

  /**
   * @return a list containing all reserved users and roles
   */
  public List<String> getUsersRoles()
  {
    List<String> userRoles = new ArrayList<>();
    Enumeration<String> e = reservedUsersRoles.getKeys();
    while (e.hasMoreElements())
    {
      String ur = e.nextElement();
      userRoles.add(ur.substring(ur.indexOf(".") + 1, ur.length()).toUpperCase());
    }
    return userRoles;
  }

  /**
   * @return return all mandatory PFILE changes presented in a list
   */
  public List<String> getMandatoryPFileChanges()
  {
    List<String> mandatoryPfileChanges = new ArrayList<>();
    Enumeration<String> e = mandatoryUpgPfileInfo.getKeys();
    while (e.hasMoreElements())
    {
      String parameter = e.nextElement();
      String value = mandatoryUpgPfileInfo.getString(parameter);
      String nameValue = parameter + "=" + value;
      mandatoryPfileChanges.add(nameValue);
    }
    return mandatoryPfileChanges;
  }

  /**
   * @return the version registered for the reserved user or role, or null if it is not reserved
   */
  public String getUserOrRoleVersion(String userRole)
  {
    String userKey = "user." + userRole.toLowerCase();
    String roleKey = "role." + userRole.toLowerCase();

    if (containsKey(userKey, reservedUsersRoles))
    {
      return reservedUsersRoles.getString(userKey);
    }
    else if (containsKey(roleKey, reservedUsersRoles))
    {
      return reservedUsersRoles.getString(roleKey);
    }
    return null;
  }

  /**
   * Helper method to see if key exist in ResourceBundle
   *
   * @param key
   * @param params
   * @return
   */
  private boolean containsKey(String key, ResourceBundle params)
  {
    try
    {
      params.getObject(key);
      return true;
    }
    catch (MissingResourceException e)
    {
      return false;
    }
  }

  /**
   * DB compatible
   *
   * @return db compatible
   * @throws Exception
   */
  final String db_compatible() throws Exception
  {
    String compatible = null;
    final String query = "SELECT value FROM sys.v$parameter WHERE name = 'compatible';";
    try
    {
      //always go to the ROOT
      compatible = sql.quickSQL("CDB$ROOT", query).get(0);
    }
    catch (SQLException e)
    {
      final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
      throw new SQLException("db_compatible failure, couldn't determine the compatible for "
              + conName, e);
    }
    return compatible;
  }

  /**
   * Logical block size
   *
   * @return the block size
   * @throws Exception
   */
  final String db_block_size() throws Exception
  {
    String db_block_size = null;
    final String query = "SELECT value FROM sys.v$parameter WHERE name = 'db_block_size';";
    try
    {
      db_block_size = sql.quickSQL("CDB$ROOT", query).get(0);
    }
    catch (Exception e)
    {
      final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
      throw new SQLException("db_block_size failure, couldn't determine the db_block_size for "
              + conName, e);
    }
    return db_block_size;
  }

  /**
   * Undo
   *
   * @param conName
   * @return the type of UNDO if it's set
   * @throws Exception
   */
  public String db_undo(final String conName) throws Exception
  {
    String undo_management;
    final String query = "SELECT value FROM sys.v$parameter WHERE name = 'undo_management';";
    try
    {
      undo_management = sql.quickSQL(conName, query).get(0);
    }
    catch (Exception e)
    {
      throw new SQLException("db_undo failure, couldn't determine the undo_management for "
              + conName, e);
    }
    return undo_management;
  }

  /**
   * UNDO tablespace
   *
   * @param conName
   * @return the undo tablespace
   * @throws Exception
   */
  final String db_undo_tbs(final String conName) throws Exception {
    String undo_tablespace = null;

    String query = "SELECT value FROM sys.v$parameter WHERE name = 'undo_tablespace';";

    // without local undo in a CDB, look the UNDO tablespace up by name
    if (uc.isCdb() && !isLocalUndoEnabled("CDB$ROOT"))
    {
      //TODO refactore to use extractListOfValues
      query = "SELECT tablespace_name FROM sys.dba_tablespaces WHERE UPPER(tablespace_name) like '%UNDO%';";
    }

    try
    {
      undo_tablespace = sql.quickSQL(conName, query).get(0);
    }
    catch (Exception e) {
      throw new SQLException("db_undo_tbs failure, couldn't determine the undo_tablespace for "
              + conName, e);
    }
    return undo_tablespace;
  }

  /**
   * Number of CPUs
   *
   * @return number of CPUs
   * @throws Exception
   */
  public String db_cpus(final String conName) throws Exception
  {
    String cpu_count;
    final String query = "SELECT value FROM sys.v$parameter WHERE name = 'cpu_count';";
    try
    {
      cpu_count = sql.quickSQL(conName, query).get(0);
    }
    catch (Exception e)
    {
      throw new SQLException("db_cpus failure, couldn't determine the cpu_count for " + conName,
          e);
    }
    return cpu_count;
  }

  /**
   * Number of CPU threads
   *
   * @return number of CPU threads
   * @throws Exception
   */
  final String db_cpu_threads() throws Exception
  {
    // find out the number of CPU threads
    final String query = "SELECT value FROM sys.v$parameter WHERE name = 'parallel_threads_per_cpu';";
    String parallel_threads_per_cpu = null;
    try
    {
      //alway go to the root
      parallel_threads_per_cpu = sql.quickSQL("CDB$ROOT", query).get(0);
    }
    catch (Exception e)
    {
      final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
      throw new SQLException("db_cpu_threads failure, couldn't determine the parallel_threads_per_cpu for "
          + conName, e);
    }
    return parallel_threads_per_cpu;
  }

  /**
   * Is it XE?
   *
   * @return TRUE if DB is XE
   * @throws Exception
   */
  final String db_is_XE() throws Exception
  {
    String db_is_XE = null;
    final String query = assemble(
      "DECLARE",
      "db_is_XE    VARCHAR2(10);",
      "edition_str VARCHAR2(50);",
      "BEGIN",
      "  db_is_XE := 'FALSE';",
      "  BEGIN",
      "    EXECUTE IMMEDIATE",
      "     'SELECT edition FROM sys.registry$ WHERE cid=''CATPROC'''",
      "     INTO edition_str;",
      "    IF edition_str = 'XE' THEN",
      "       db_is_XE := 'TRUE';",
      "    END IF; -- XE edition",
      "    EXCEPTION",
      "      WHEN OTHERS THEN",
      "        NULL;",
      "    END;",
      "  DBMS_OUTPUT.PUT_LINE(db_is_XE);",
      "END;",
      "/");
    try
    {
      db_is_XE = sql.quickSQL("CDB$ROOT", query).get(0);
    }
    catch (Exception e)
    {
      final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
      throw new SQLException("db_is_XE failure, couldn't determine the db_is_XE for "
          + conName, e);
    }

    return db_is_XE;
  }

  /**
   * Archive information
   *
   * @return Archive info
   * @throws Exception
   */
  public String db_log_mode() throws Exception
  {
    String db_log_mode;
    final String query = "SELECT LOG_MODE from sys.v$database;";
    try
    {
      db_log_mode = sql.quickSQL("CDB$ROOT", query).get(0);
    }
    catch (Exception e)
    {
      final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
      throw new SQLException("db_log_mode failure, couldn't determine the db_log_mode for "
          + conName, e);
    }

    return db_log_mode;
  }

  /**
   * Very large memory is enable or not
   *
   * @return VLM is enabled (TRUE or FALSE)
   * @throws Exception
   */
  final String db_VLM_enabled() throws Exception
  {
    String db_VLM_enabled = null;
    final String query = assemble(
      "DECLARE",
      "result    VARCHAR2(10);",
      "BEGIN",
      "  result := 'NO_DATA';",
      "  BEGIN",
      "    EXECUTE IMMEDIATE",
      "     'SELECT value FROM sys.v$parameter ",
      "      WHERE name = ''use_indirect_data_buffers'''",
      "     INTO result;",
      "    EXCEPTION",
      "      WHEN OTHERS THEN",
      "        NULL;",
      "    END;",
      "  DBMS_OUTPUT.PUT_LINE(result);",
      "END;",
      "/");
    try
    {
      db_VLM_enabled = sql.quickSQL("CDB$ROOT", query).get(0);
      if (db_VLM_enabled.equals("TRUE"))
      {
        db_VLM_enabled = "TRUE";
      }
      else
      {
        db_VLM_enabled = "FALSE";
      }
    }
    catch (Exception e)
    {
      final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
      throw new SQLException("db_VLM_enabled failure, couldn't determine the db_VLM_enabled for "
          + conName, e);
    }

    return db_VLM_enabled;
  }

  /**
   * Is flashback on
   *
   * @return the status of flashbable
   * @throws Exception
   */
  public String db_flashback_on() throws Exception
  {
    String db_flashback_on = null;
    final String query = "SELECT count(*) FROM sys.v$database  WHERE flashback_on = 'NO';";
    try
    {
      //determine the database status
      final String flashback_off = sql.quickSQL("CDB$ROOT", query).get(0);
      if (flashback_off.equals("0"))
      {
        db_flashback_on = "TRUE";
      }
      else
      {
        db_flashback_on = "FALSE";
      }
    }
    catch (Exception e)
    {
      final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
      throw new SQLException("db_flashback_on failure, couldn't determine the flashback_on for "
          + conName, e);
    }

    return db_flashback_on;
  }


  //=============================================================================
  //  public methods
  //=============================================================================

  /**
   * @return Get all parameters
   */
  public Map<String, Parameter> getAllParameters()
  {
    return myParameters;
  }

  /**
   * Return the upgrade context
   *
   * @return the upgrade config
   */
  public UpgradeConfig getUpgradeConfig()
  {
    return uc;
  }

  /*
   * Return the AUtoUpgLogger instance
   *
   * @return the auto upg logger
   */
  public UpgLogger getAutoUpgLogger()
  {
    return logger;
  }

  /**
   *  Return parameter value
   *
   * @param paramName
   * @return the param value
   */
  public String getParameterValue(final String paramName)
  {
    if (myParameters.containsKey(paramName))
    {
      return myParameters.get(paramName).getValue();
    }
    return null;
  }

  /**
   * Get the component information map with key as the PDB name
   *
   * @return the component info
   */
  final Map<String, Map<String, Component>> componentsInfo()
  {
    return compInfo.m_compHashMap;
  }

  /**
   * Serialize a table to a String
   *
   * @param rows
   * @param colDelimiter
   * @param header
   * @return
   */
  public String serializeTable(List<String> rows, String colDelimiter,
                               String header)
  {
    StringBuilder sb = new StringBuilder();
    boolean delimiter = true; // if columns should be delimited
    final String newRowChar = "\n";
    final String newColChar = "|";
    sb.append("TT[");

    if (colDelimiter == null || colDelimiter.equals(""))
    {
      delimiter = false;
    }
    if (header != null)
    {
      if (delimiter)
      {
        sb.append(header.replace(colDelimiter, newColChar).
                concat(newRowChar));
      }
      else
      {
        sb.append(header.concat(newRowChar));
      }
    }

    if (delimiter)
    {
      // we have to replace colDelimiter with newColChar
      for (String row : rows)
      {
        for (String field : Arrays.asList(row.split(Pattern.quote(colDelimiter))))
        {
          sb.append(field.trim()).append(newColChar);
        }
        sb.deleteCharAt(sb.length() - 1).append(newRowChar); // get rid of last |
      }
    }
    else
    {
      // just add line start with newRowChar
      for (String val : rows)
      {
        sb.append(val.trim()).append(newRowChar);
      }
    }
    sb.deleteCharAt(sb.length() - 1).append("]"); // get rid of last newLine

    return sb.toString();
  }

  /**
   * Reads the value of the parameter for the PFILE from the pfile.ora file, using the passed in
   * scope.
   *
   * @param paramName The parameter value you wish to read
   * @param scope Which scope the value is to be read from
   * @return The value of the parameter
   * @throws java.lang.Exception
   * @see PFileManager#readParamValFromPFile(String)
   *
   */
  public String getParamFromPFile(final String paramName, PFileScope scope) throws Exception
  {
    if (scope == PFileScope.AFTER_UPGRADE)
    {
      return pfAfterUpgPFile.readParamValFromPFile(paramName);
    }
    else if (scope == PFileScope.DURING_UPGRADE)
    {
      return pfDuringUpgPFile.readParamValFromPFile(paramName);
    }
    else
    {
      return pfBeforeUpgPFile.readParamValFromPFile(paramName);
    }
  }

  /**
   * Updates the name of the parameter for the PFILE in the pfile.ora file.
   *
   * @param oldParamName The current existing parameter name in the pfile.ora file.
   * @param newParamName The new name to be set in the pfile.ora file
   * @param scope Defines on which scope to apply this. Pre-Upgrade File, Mid-Upgrade File or
   * Post-Upgrade File
   * @return <CODE>true</CODE> if the parameter was updated recorded in the PFILE and
   * <CODE>false</CODE> if it wasn't
   * @throws java.lang.Exception
   * @see PFileManager#updateParameterName(String, String)
   */
  public boolean updateParamNameInPFile(final String oldParamName, final String newParamName,
                                        PFileScope scope) throws Exception
  {
    if (!validatePFileChange(scope))
    {
      return false;
    }
    if (scope == PFileScope.AFTER_UPGRADE)
    {
      return pfAfterUpgPFile.updateParameterName(oldParamName, newParamName);
    }
    else
    {
      return pfDuringUpgPFile.updateParameterName(oldParamName, newParamName);
    }
  }

  /**
   * This method updates the value of the parameter for the PFILE in the pfile.ora file.
   *
   * @param paramName The parameter value you wish to update
   * @param newValue The new value to be set for the parameter
   * @param scope Defines on which scope to apply this. Pre-Upgrade File, Mid-Upgrade File or
   * Post-Upgrade File
   * @return <CODE>true</CODE> if the parameter was updated recorded in the PFILE and
   * <CODE>false</CODE> if it wasn't
   * @throws java.lang.Exception
   * @see PFileManager#updateParameterValue(String, String)
   *
   */
  private boolean updateParamValueInPFile(final String paramName, final String newValue,
                                          PFileScope scope) throws Exception
  {
    if (!validatePFileChange(scope))
    {
      return false;
    }
    if (scope == PFileScope.AFTER_UPGRADE)
    {
      return pfAfterUpgPFile.updateParameterValue(paramName, newValue);
    }
    else
    {
      return pfDuringUpgPFile.updateParameterValue(paramName, newValue);
    }
  }

  /**
   * This method updates the name and value of a parameter
   *
   * @param oldParamName The current existing parameter name in the pfile.ora file.
   * @param newParamName The new name to be set in the pfile.ora file
   * @param newValue The new value to be set for the parameter
   * @param scope Defines on which scope to apply this. Pre-Upgrade File, Mid-Upgrade File or
   * Post-Upgrade File
   * @return <CODE>true</CODE> if the parameter was updated recorded in the PFILE and
   * <CODE>false</CODE> if it wasn't
   * @throws java.lang.Exception
   * @see PFileManager#updateParameterNameAndValue(String, String, String)
   */
  public boolean updateParamNameAndValueInPFile(final String oldParamName, final String newParamName,
                                                final String newValue, PFileScope scope) throws Exception
  {
    if (!validatePFileChange(scope))
    {
      return false;
    }
    if (scope == PFileScope.AFTER_UPGRADE)
    {
      return pfAfterUpgPFile.updateParameterNameAndValue(oldParamName, newParamName, newValue);
    }
    else
    {
      return pfDuringUpgPFile.updateParameterNameAndValue(oldParamName, newParamName, newValue);
    }
  }

  /**
   * This method deletes the value of the parameter in the PFILE in the pfile.ora file.
   *
   * @param paramName The parameter value you wish to delete
   * @param scope Defines on which scope to apply this. Pre-Upgrade File, Mid-Upgrade File or
   * Post-Upgrade File
   * @throws java.lang.Exception
   * @see PFileManager#removeParameter(String)
   *
   */
  private void deleteParamInPfile(final String paramName, PFileScope scope) throws Exception
  {
    if (!validatePFileChange(scope))
    {
      return;
    }
    if (scope == PFileScope.AFTER_UPGRADE)
    {
      pfAfterUpgPFile.removeParameter(paramName);
    }
    else
    {
      pfDuringUpgPFile.removeParameter(paramName);
    }
  }

   /**
    * Validates the PFile change requested. If the current {@link Stage} is
    * <b>any</b> {@code POST} stage other than {@link Stage#POSTCHECKS}, then it
    * returns {@code false}. If the building of this <i>Engine</i> did not provide
    * any PFileManager for this scope, then a message is logged and it returns
    * {@code false} since this change will never be done.
    *
    * @param scope The scope to validate for.
    * @return {@code true} if a change can be applied. {@code false} otherwise.
    */
  private boolean validatePFileChange(PFileScope scope)
  {
     if (stage.name().startsWith("POST") && stage != Stage.POSTCHECKS)
     {
        return false;
     }
     if (pfDuringUpgPFile == null || pfAfterUpgPFile == null)
     {
       //Msg = No PFILE has been created for {0}. Change on PFILE is not possible.
       final String msgeng = lang.entxt("CE_PFILE_NOT_PRESENT", scope);

       final String msgloc = lang.txt("CE_PFILE_NOT_PRESENT", scope);
       logger.error(msgeng, msgloc);
       return false;
     }
     return true;
  }

  /**
   * Deletes the event in the PFILE for a given eventID and the passed in {@code scope}. This
   * method gives precedence to the passed in {@code scope}, thus if it's {@code POST_UPRADE}, it
   * will be deleted from then regardless of where it was found.
   *
   * @param eventID The eventID to be deleted.
   * @param scope The scope from where to delete.
   * @throws java.lang.Exception
   * @see PFileManager#removeEvent(String)
   *
   */
  public void deleteEventInPfile(String eventID, PFileScope scope) throws Exception
  {
    if (!validatePFileChange(scope))
    {
      return;
    }
    if (scope == PFileScope.AFTER_UPGRADE)
    {
      pfAfterUpgPFile.removeEvent(eventID);
    }
    else //dur and before
    {
      pfDuringUpgPFile.removeEvent(eventID);
    }
  }

  /**
   * Reads the value an event. This method gives precedence to the passed in {@code scope}, thus if
   * it's {@code POST_UPRADE}, it will look for it there regardless of where it was found.
   *
   * @param eventID The event-ID to fetch the value for.
   * @param scope The scope to check on.
   * @return The vlue the Event has set. The "pure" part of the EventString as in: event
   * eventNumber:immediateVsDeclare case
   * @throws java.lang.Exception
   * @see PFileManager#lookForEvent(String)
   */
  public String readEventFromPFile(String eventID, PFileScope scope) throws Exception
  {
    if (!validatePFileChange(scope))
    {
      return null;
    }
    if (scope == PFileScope.AFTER_UPGRADE)
    {
      return pfAfterUpgPFile.lookForEvent(eventID);
    }
    else
    {
      return pfDuringUpgPFile.lookForEvent(eventID);
    }
  }

  /**
   * This method adds a parameter and it's value to the PFILE with a comment
   *
   * @param paramName The parameter value you wish to add
   * @param paramValue The parameter value you wish to add
   * @param comment A comment on what you're adding
   * @param scope Defines on which scope to apply this. Pre-Upgrade File, Mid-Upgrade File or
   * Post-Upgrade File
   * @return <CODE>true</CODE> if the parameter was added recorded in the PFILE and
   * <CODE>false</CODE> if it wasn't
   * @throws java.lang.Exception
   * @see PFileManager#addParameterToPFile(String, String, String)
   *
   */
  private boolean addParamToPFile(final String paramName, final String paramValue,
                                  final String comment, PFileScope scope) throws Exception
  {
    if (!validatePFileChange(scope))
    {
      return false;
    }
    if (scope == PFileScope.AFTER_UPGRADE)
    {
      return pfAfterUpgPFile.addParameterToPFile(paramName, paramValue, comment);
    }
    else
    {
      return pfDuringUpgPFile.addParameterToPFile(paramName, paramValue, comment);
    }
  }

  /**
   * This method Adds a parameter and it's value to the PFILE
   *
   * @param paramName The parameter value you wish to add
   * @param paramValue The parameter value you wish to add
   * @param scope Defines on which scope to apply this. Pre-Upgrade File, Mid-Upgrade File or
   * Post-Upgrade File
   * @return <CODE>true</CODE> if the parameter was added recorded in the PFILE and
   * <CODE>false</CODE> if it wasn't
   * @throws java.lang.Exception
   * @see PFileManager#addParameterToPFile(String, String)
   *
   */
  private boolean addParamToPFile(final String paramName, final String paramValue, PFileScope scope)
          throws Exception
  {
    if (!validatePFileChange(scope))
    {
      return false;
    }
    if (scope == PFileScope.AFTER_UPGRADE)
    {
      return pfAfterUpgPFile.addParameterToPFile(paramName, paramValue);
    }
    else
    {
      return pfDuringUpgPFile.addParameterToPFile(paramName, paramValue);
    }
  }

  /**
   * Converts the user provided string to bytes (Oracle convention). Accepts values in the form
   * &lt;number_of_unit&gt;[&lt;unit_of_measure&gt;]
   *
   * Where:
   * - No unit of measure means Bytes
   * - Valid Units of Measure (case insensitive, only the first letter is considered): K, M, G, T
   *
   * @param value A String representation of a memory size to consider and convert in bytes
   * @return The value converted in Bytes, or -1 if no numeric value was found in <b>value</b>
   */
  public long convertToBytes(String value)
  {
    /*
     * Quotes and blanks are ignored.
     * No unit of measure is equal to Bytes.
     */
    value = value.replaceAll("'|\\s+", "").toLowerCase();
    final Pattern pat = Pattern.compile("([0-9.]+)([kmgt]?)");
    final Matcher m = pat.matcher(value);
    if (!m.find())
    {
      return -1; // no match;
    }
    final String numericValue = m.group(1);
    char units;
    if (m.group(2) == null || m.group(2).equals(""))
    {
      units = 'b'; // this is the default Oracle uses for Bytes
    }
    else
    {
      units = m.group(2).charAt(0);  // we take the first char only
    }
    if (numericValue.indexOf('.') >= 0)
    {
      // fractional values are scaled by the size of the unit
      final double number;
      try
      {
        number = Double.parseDouble(numericValue);
      }
      catch (final NumberFormatException e)
      {
        return -1;
      }
      return (long) (number * (1L << ("bkmgt".indexOf(units) * 10)));
    }
    switch (units)
    {
      case 'g':
        return (long) convertUnits(Unit.GB, Long.parseLong(numericValue), Unit.Bytes);
      case 'k':
        return (long) convertUnits(Unit.KB, Long.parseLong(numericValue), Unit.Bytes);
      case 'm':
        return (long) convertUnits(Unit.MB, Long.parseLong(numericValue), Unit.Bytes);
      case 't':
        return (long) convertUnits(Unit.TB, Long.parseLong(numericValue), Unit.Bytes);
      default  : return Long.parseLong(numericValue);  // plain Bytes
    }
  }

  /**
   * Converts from a unit of measure to another, using binary multiples (1024).
   *
   * @param inputUnit The unit the input value was referenced as.
   * @param input The value measured in the unit defined by <b>inputUnit</b>;
   * @param outputUnit The unit the output value is referenced as.
   * @return The value after conversion of <b>input</b> measured in the unit <b>outputUnit</b>.
   */
  public double convertUnits(final Unit inputUnit, final long input, final Unit outputUnit)
  {
    if (inputUnit == outputUnit || input <= 0)
    {
      return input;
    } //nothing to do or we got something non-positive
    double result = -1;
    try
    {
      if (inputUnit == Unit.Bytes)
      {
        if (outputUnit == Unit.KB)
        {
          result = input >> 10;
        }
        else if (outputUnit == Unit.MB)
        {
          result = input >> 20;
        }
        else if (outputUnit == Unit.GB)
        {
          result = input >> 30;
        }
        else if (outputUnit == Unit.TB)
        {
          result = input >> 40;
        }
      }
      else if (inputUnit == Unit.KB)
      {
        if (outputUnit == Unit.Bytes)
        {
          result = input << 10;
        }
        else if (outputUnit == Unit.MB)
        {
          result = input >> 10;
        }
        else if (outputUnit == Unit.GB)
        {
          result = input >> 20;
        }
        else if (outputUnit == Unit.TB)
        {
          result = input >> 30;
        }
      }
      else if (inputUnit == Unit.MB)
      {
        if (outputUnit == Unit.Bytes)
        {
          result = input << 20;
        }
        else if (outputUnit == Unit.KB)
        {
          result = input << 10;
        }
        else if (outputUnit == Unit.GB)
        {
          result = input >> 10;
        }
        else if (outputUnit == Unit.TB)
        {
          result = input >> 20;
        }
      }
      else if (inputUnit == Unit.GB)
      {
        if (outputUnit == Unit.Bytes)
        {
          result = input << 30;
        }
        else if (outputUnit == Unit.KB)
        {
          result = input << 20;
        }
        else if (outputUnit == Unit.MB)
        {
          result = input << 10;
        }
        else if (outputUnit == Unit.TB)
        {
          result = input >> 10;
        }
      }
      else if (inputUnit == Unit.TB)
      {
        if (outputUnit == Unit.Bytes)
        {
          result = input << 40;
        }
        else if (outputUnit == Unit.KB)
        {
          result = input << 30;
        }
        else if (outputUnit == Unit.MB)
        {
          result = input << 20;
        }
        else if (outputUnit == Unit.GB)
        {
          result = input << 10;
        }
      }
    }
    catch (Exception e)
    {
      logger.warn("Possible overflow on value conversion input " + inputUnit + " output unit " + outputUnit + " data " + input);
    }

    return result;
  }


  /**
   * Displays a value into units of measure. The return value does not keep any necessary precision.
   * Input value cannot be over Long.MAX_VALUE.
   *
   * @param bytes The value in bytes to convert
   * @return A string representation of bytes using adequate units of measure. Example returns
   * "9999 Bytes", "12 GB", etc
   */
  public String displayBytes(long bytes)
  {
    final List<String> metric = Arrays.asList(" Bytes", " KB", " MB", " GB", " TB", " PB");
    int thousands = 0; // initial value
    String result = "";
    if (bytes < 0)
    {
      bytes = -bytes;
      result = "-";
    }
    while (bytes >= 10000L && thousands < 5)
    {
      bytes = Math.round((double) bytes / Constants.c_kb); //don't keep any precision
      thousands++;
    }
    result += bytes + metric.get(thousands);
    return result;
  }

  /**
   * Displays a value into units of measure, keeping precision by using the next lower unit of
   * measure and appending a rounded value in parentheses.
   *
   * @param bytes A value in bytes to be convert to a more appropriate unit of measure.
   * @return A string representation of bytes using adequate units of measure. Example returns
   * "1536 MB (2 GB)", "9999 Bytes", etc
   */
  public String displayBytes_keepPrec(final long bytes)
  {
    int convertedValue = 0;
    String convertedValueStr = "";
    String roundUpValueStr = "NOT INIT";
    final double bytesD = (double) bytes;
    //  - If the value is higher than 1TB convert it to GB to keep precision
    if (bytes >= Constants.c_tb)
    {
      convertedValue = (int) Math.ceil(bytesD / Constants.c_gb);
      convertedValueStr = convertedValue + " GB";
      if (bytes < 10L * Constants.c_tb)  // below 10 TB also show the rounded TB value
      {
        roundUpValueStr = Math.round(bytesD / Constants.c_tb) + " TB";
      }
    }
    else if (bytes >= Constants.c_gb && bytes < Constants.c_tb)
    {
      // - If the value is higher than 1GB and lower than 1TB keep precision in MB
      convertedValue = (int) Math.ceil(bytesD / Constants.c_mb);
      convertedValueStr = convertedValue + " MB";
      if (bytes < 10L * Constants.c_gb)
      {
        roundUpValueStr = Math.round(bytesD / Constants.c_gb) + " GB";
      }
    }
    else if (bytes >= Constants.c_mb && bytes < Constants.c_gb)
    {
      // - If the value is higher than 1MB and lower than 1GB keep precision in KB
      convertedValue = (int) Math.ceil(bytesD / Constants.c_kb);
      convertedValueStr = convertedValue + " KB";
      if (bytes < 10L * Constants.c_mb)
      {
        roundUpValueStr = Math.round(bytesD / Constants.c_mb) + " MB";
      }
    }
    else if (bytes >= (10L * Constants.c_kb) && bytes < Constants.c_mb)
    {
      convertedValue = (int) Math.ceil(bytesD / Constants.c_kb);
      convertedValueStr = convertedValue + " KB";
    }
    else // KEEP Bytes or NO PRECISION
    {
      convertedValueStr = displayBytes(bytes);
    }
    // Append the rounded value, or the imprecise display when no rounded value was computed
    if (bytes >= (10L * Constants.c_kb))
    {
      if (!roundUpValueStr.equals("NOT INIT"))
      {
        convertedValueStr += " (" + roundUpValueStr + ")";
      }
      else
      {
        convertedValueStr += " (" + displayBytes(bytes) + ")";
      }
    }
    return convertedValueStr;
  }


  /**
   * Finds full path name pointing to fixup script. Given a name of the fixup script, search for the
   * script within the target ORACLE_HOME. If it does not exist there, it will extract it from
   * resources. The result is copied to the filesBase.
   *
   * @param fixupScript Name of fixup script to check/locate/use
   * @return path + filename which is fully qualified and ready to be executed
   */
  @Deprecated
  public String getPathToFixUpScript(final String fixupScript)
  {
    final String fixupScriptName = fixUpsFolder + fixupScript;
    BufferedReader br = null;
    File temp = null;
    File file = null;
    ResourceFinder rf = null;
    FileWriter fw = null;
    final String matchStr1 = "@@?/rdbms/admin/sqlsessstart";
    String replaceStr1 = "@@sqlsessstart";
    final String matchStr2 = "@?/rdbms/admin/sqlsessend";
    String replaceStr2 = "@@sqlsessend";
    String msgeng = null;
    String msgloc = null;
    String line = null;

    final String targetHome = uc.getTargetHome();
    final String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";
    final String targetOlapAdmin = targetHome + Constants.FILE_SEP + "olap" + Constants.FILE_SEP + "admin";
    String targetFile = targetAdmin + Constants.FILE_SEP + fixupScript;
    final String fileName;
    if (fixupScript.equals("sqlsessstart.sql") || fixupScript.equals("sqlsessend.sql"))
    {
      fileName = filesBase + Constants.FILE_SEP + fixupScript;
    }
    else  //we need file names to be unique else have the file names derived from the target sid
    {
      fileName = filesBase + Constants.FILE_SEP + uc.getSID().toLowerCase() + "_" + fixupScript;
    }

    logger.info(lang.entxt("START"));
    if (fixupScript.equals("catnoamd.sql"))
    {
      targetFile = targetOlapAdmin + Constants.FILE_SEP + fixupScript;
    }
    try
    {
      file = new File(fileName);
      if (file.exists()) //if the file exists no need to do it again. Just return.
      {
        logger.info(lang.entxt("FILE_EXISTS", fileName));
        logger.info(lang.entxt("STOP"));
        return fileName;
      }
      temp = File.createTempFile(fixupScriptName, ".sql");
      logger.info(lang.entxt("WRITING_FILE", temp.getAbsolutePath()));
      //first check if fixup script exists
      file = new File(targetFile);
      // Check if fixup is in target ORACLE_HOME, if not, then extract from RESOURCES
      if (file.exists())
      {
        br = new BufferedReader(new FileReader(targetFile));
      }
      else
      {
        rf = new ResourceFinder(fixupScriptName);
        br = new BufferedReader(new InputStreamReader(rf.getResourceAsStream()));
      }
      fw = new FileWriter(temp);
      //Since 12.1 the way sqlsessstart and sqlsessend has changed so
      //we need to make some adjustments in case we have those
      if (Utilities.cmpVersions(Version.V12101, (stage.equals(Stage.PREFIXUPS))
                                                ? uc.getSourceVersion() : uc.getTargetVersion()) >= 0)
      {
        replaceStr1 = "REM " + replaceStr1;
        replaceStr2 = "REM " + replaceStr2;
      }
      while ((line = br.readLine()) != null)
      {
        line = line.replace(matchStr1, replaceStr1);
        line = line.replace(matchStr2, replaceStr2);
        fw.write(line + "\n");
      }
    }
    catch (final IOException e)
    {
      //Msg = File {0} could not be read or was not found.
      msgeng = lang.entxt("FILE_NOT_READABLEFILE_NOT_READABLE", fixupScriptName) + e.getMessage();

      msgloc = lang.txt("FILE_NOT_READABLEFILE_NOT_READABLE", fixupScriptName);
      logger.error(msgeng, e, msgloc);
      throw new IllegalStateException(msgeng, e);
    }
    finally
    {
      if (br != null)
      {
        try
        {
          br.close();
        }
        catch (final IOException e)
        {
          // Msg = Not able to close opened file {0}
          msgeng = lang.entxt("CLOSE_FILE", fixupScriptName) + e.getMessage();

          msgloc = lang.txt("CLOSE_FILE", fixupScriptName);
          logger.warn(msgeng, e, msgloc);
        }
      }
      if (fw != null)
      {
        try
        {
          fw.close();
        }
        catch (final IOException e)
        {
          // Msg = Not able to close opened file {0}
          msgeng = lang.entxt("CLOSE_FILE", fixupScriptName) + e.getMessage();

          msgloc = lang.txt("CLOSE_FILE", fixupScriptName);
          logger.warn(msgeng, e, msgloc);
        }
      }
    }
    //Copy temp file to filebases location
    try
    {
      Utilities.copyFile(temp.getAbsolutePath(), fileName);
    }
    catch (final UpgException e)
    {
      // Msg = Not able to close opened file {0}
      msgeng = lang.entxt("CLOSE_FILE", fixupScriptName) + e.getMessage();

      msgloc = lang.txt("CLOSE_FILE", fixupScriptName);
      logger.warn(msgeng, e, msgloc);
    }
    logger.info(lang.entxt("STOP"));
    return fileName;
  }

  /**
   * Finds full path name pointing to a script. For fixup ups, it can be under resources. The method
   * checks if it is available locally. If not it is extracted from resources to the temp directory
   * and that copy is used.
   *
   * @param scriptName Name of script to check/locate/use (including type: sql, log)
   * @param scriptBase Target location for fixup scripts, if case the script is local
   * @return path + filename which is fully qualified and ready to be executed
   */
  public String getScriptToExecute(final String scriptName, final String scriptBase)
  {
    final String localScript = String.join("/", scriptBase, scriptName);

    final String auScript = getFixUpsFolder() + scriptName;

    final String scriptToRun;

    // Firstly checking if is local and especially available there
    if (Files.exists(Paths.get(localScript)))
    {
      scriptToRun = localScript;
    }
    // Unzip from resources to new place and return the script to be run
    else
    {
      logger.info(lang.entxt("TZ_M16",
                                   localScript, uc.getTargetHome()));
      scriptToRun = unzipResourceToTemp(auScript);
    }

    return scriptToRun;
  }

  /**
   * Unzip resource file from resources and copy it to temp directory. The file name is prefixed
   * with a unique id, keeping the original script name after it.
   *
   * @param resourceName short file name (including type: sql, log) to be found within resources
   * @return path which is fully qualified and ready to be executed
   */
  public String unzipResourceToTemp(final String resourceName)
  {
    logger.info(lang.entxt("START"));

    // We are getting the script content and saving it to temp
    final ResourceFinder rs = new ResourceFinder(resourceName);
    final String content = rs.getResourceAsText();

    final File file = new File(resourceName);
    // unique prefix, original script name kept at the end
    final String location = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP
        + Utilities.genUUID() + "_" + file.getName();
    try
    {
      logger.info(lang.entxt("TZ_M19", location));
      Files.write(Paths.get(location), content.getBytes(StandardCharsets.UTF_8));
    }
    catch (final IOException e)
    {
      logger.error(e.getMessage(), e);
      throw new IllegalStateException(e.getMessage());
    }

    logger.info(lang.entxt("STOP"));

    return location;
  }

  /**
   * @param conName
   * @return the component info
   */
  public Map<String, Component> getComponents(final String conName)
  {
    if (componentsInfo().containsKey(conName))
    {
      return componentsInfo().get(conName);
    }
    return Collections.emptyMap();
  }

  /**
   * @param conName
   * @return the misc items can be derived from queries on a PDB
   */
  public MiscPdbInfo getPdbInfo(String conName)
  {
    return pdbInfo.get(conName);
  }

  /**
   * Fixes up pfile. Fixes up Parameters in the PFILE by adding, updating or deleting them.
   *
   * @param parameter the parameter
   * @param value the value
   * @param operation PFileOperation enum that allows control on how AutoUpgrade should reflect upon
   * first reading the parameter and then adding or updating a a parameter. For example: if
   * COMPATIBLE = 10.2.0.4 is in the PFILE, but should be 10.2.0.5, can be updated with this
   * operation. The same way, MEMORY_TARGET =900M can be updated if needed if the operation is
   * executed as PFileOperation.UPDATE_IF_GREATER
   * @param scope Defines on which scope to apply this. Pre-Upgrade File, Mid-Upgrade File or
   * Post-Upgrade File
   * @throws java.lang.Exception if value of other exceptions thrown within other methods used in
   * this one.
   * @see PFileOperation
   * @see #updateParamValueInPFile(String, String, PFileScope)
   * @see #addParamToPFile(String, String, String, PFileScope)
   * @see #addParamToPFile(String, String, PFileScope)
   * @see #deleteParamInPfile(String, PFileScope)
   */
  public void fixUpPfile(final String parameter, final String value, final PFileOperation operation,
                         PFileScope scope) throws Exception
  {
    //No PFILE? -- Can't change it
    if (!validatePFileChange(scope))
    {
      return;
    }

    boolean isParamSet = false;
    String currentValue;
    long currentValueLong;
    long newValueLong;
    switch (operation)
    {
      case ADD:
        isParamSet = addParamToPFile(parameter, value, scope);
        break;
      case UPDATE:
        isParamSet = updateParamValueInPFile(parameter, value, scope);
        break;
      case UPDATE_IF_GREATER:
        currentValue = getParamFromPFile(parameter, scope);
        if (currentValue == null)
        {
          isParamSet = addParamToPFile(parameter, value, scope);
          break;
        }
        currentValueLong = convertToBytes(currentValue.replace("'", ""));
        newValueLong = convertToBytes(value);
        if (newValueLong > currentValueLong || newValueLong == -1 || currentValueLong == -1)
        {
          isParamSet = updateParamValueInPFile(parameter, value, scope);
        }
        break;
      case DELETE:
        deleteParamInPfile(parameter, scope);
        isParamSet = true;
        break;
      case UPDATE_OR_ADD:
        //check if exists in PFILE
        if (getParamFromPFile(parameter, scope) != null)
        {
          isParamSet = updateParamValueInPFile(parameter, value, scope);
        }
        else
        {
          isParamSet = addParamToPFile(parameter, value, scope);
        }
        break;
      default:
        isParamSet = false;
        // Msg = ACTUAL OPERATION REQUESTED {0} NOT VALID could not be changed.
        logger.error(lang.entxt("PARAMETER_INVALID_OPERATION", operation));
        break;
    }
    if (!isParamSet)
    {
      //Msg = PARAMETER {0} COULD NOT BE SET TO {1} IN PFILE FILE. MANUAL ACTION MAY BE REQUIRED AFTER COMPLETING CURRENT UPGRADE.
      String msgeng = lang.entxt("PARAMETER_ERROR", parameter, value);

      String msgloc = lang.txt("PARAMETER_ERROR", parameter, value);
      logger.error(msgeng, msgloc);
    }
  }

  /**
   * @param conName
   * @return the tablespaces in a container
   */
  public List<Tablespace> tablespaces(String conName)
  {
    Map<String, Tablespace> tbs = steadyData.getTBInfo(conName);
    List<Tablespace> retTbs = new ArrayList<Tablespace>();
    for (Map.Entry<String, Tablespace> entry : tbs.entrySet())
    {
      retTbs.add(entry.getValue());
    }
    return retTbs;
  }

  /**
   * @return TRUE is local undo is enable in the database
   * @throws SQLException
   */
  public final boolean isLocalUndoEnabled(final String conName) throws SQLException
  {
    return db.isLocalUndoEnabled(conName);
  }

  /**
   * @return TRUE if the local undo WILL be enable WHEN the upgrade under process is done
   * @throws SQLException
   */
  public final boolean localUndoWillBeEnabledDuringUpgrade(final String conName) throws SQLException
  {
    return isLocalUndoEnabled(conName) || uc.isEnableLocalUndo();
  }

  public String getFilesBase()
  {
    return filesBase;
  }

  public ArchiveInfo getArchiveInfo()
  {
    return steadyData.getArchiveInfo();
  }

  /**
   * @return the recovery info
   */
  public RecoveryInfo getRecoveryInfo()
  {
    return steadyData.getRecoveryInfo();
  }

  public Stage getStage()
  {
    return stage;
  }

  public long get_addl_undo_space(final String conName)
  {
    return SteadyUtils.get_addl_undo_space(conName, sql);
  }

  /**
   * Determines a {@link Check.Severity} given that if the execution mode of
   * AutoUpgrade is either {@link DeployMode#ANALYZE} or {@link
   * DeployMode#FIXUPS}, the Target CDB is not open. This method is relevant only
   * when checking Target CDB
   *
   * @param openSeverity The severity to use when Target CDB is open
   * @param closedSeverity The severity to use when Target CDB is not open
   * @return If Target CDB is open - {@code openSeverity} otherwise {@code
   * closedSeverity}
   */
  public Check.Severity getSeverityBasedOnTargetCDB(Check.Severity openSeverity, Check.Severity closedSeverity)
  {
    Settings settings = Settings.getInstance();
    DeployMode deployMode = settings.getDepMode();
    return targetCdbUnavailable() && (deployMode == DeployMode.ANALYZE || deployMode == DeployMode.FIXUPS)
               ? closedSeverity : openSeverity;
  }

  /**
   * Determines if the Target CDB is unavailable (down, mounted, nomount or any other status not 
   * {@code #OPEN}). If it's not specified, the method returns true since this check should in this case never
   * be run.
   *
   * @return True if Target CDB is not {@code OPEN}. False otherwise.
   */
  public boolean targetCdbUnavailable()
  {
    if (uc.getTargetCdb().equals("N/A") || sql == null || db == null)
    {
      return true;
    }
    Database targetCdb = Database.useTargetCDB(logger, uc, getStage().name());
    return targetCdb.getDbStatus() != DBStatus.OPEN;
  }

  public boolean isTdeInUse(final String conName)
  {
    return steadyData.getPdbInfo().get(conName).tdeUsage;
  }

  /**
   * @param conName
   * @return true if the DB name is ROOT in cse of CDB and false otherwise
   */
  public boolean dbIsRoot(final String conName)
  {
    return (getUpgradeConfig().isCdb() && conName.equals("CDB$ROOT"));
  }

  /**
   * @return the JobID for this run
   */
  public int getJobID() {
    return steadyData.getJobID();
  }

  /**
   * Determines if a PDB has a given component installed.
   *
   * @param conName The name of the PDB to check on.
   * @param comp The component to check for.
   * @return {@code true} if the component is among the components of the container. {@code false}
   * otherwise, also when no components are known for it.
   */
  public boolean hasComponent(String conName, Component.CompId comp)
  {
    Map<String, Component> map = getComponents(conName);
    logger.info(lang.entxt("CEA_M1", conName, map.toString(), comp.getCompId()));
    return map.containsKey(comp.getCompId());
  }

  /**
   * For checks that have associated fixups, it determines if the fixup was run.
   * Usually as a part of the {@link Stage#PREFIXUPS}.
   *
   * @param job The {@link Job} the check is executed for.
   * @param check The {@link Check}
   * @param conName The PDB/CDB to check on.
   * @return {@code true} if is run. {@code false} otherwise.
   */
  public boolean fixupWasRun(final Job job, final Class<? extends Check> check, final String conName)
  {
    final String key = String.format("fixup-%s-%s", check.getSimpleName().toUpperCase(), conName);
    return job.getJobContext(key).isPresent();
  }

}
