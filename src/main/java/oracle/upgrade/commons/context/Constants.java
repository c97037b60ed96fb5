/*
 * Collects values shared across the program: byte-size units and tablespace minimums, punctuation
 * and separators, host facts read from system properties, platform flags, database home subpaths,
 * container names, SQL statements and queries, and language and error resource paths. The values
 * not written as literals, such as the size units, OS_NAME, the IS_ flags, WINDOWS_CMD_PTH and
 * CDBROOT_CONTAINER, are computed once when the class initialises, so they describe the JVM that
 * loaded it. Reading one of those fields triggers that initialisation, including the calls into
 * Utilities and Container. Reading a final String literal such as COLON is inlined by the compiler
 * and does not.
 */
package oracle.upgrade.commons.context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Container;

public final class Constants {
  /**
   * Private so this holder of static values is never instantiated.
   */
  private Constants() {
  }
  //Size Constants
  public static long c_kb = 1024L; //1024
  /**
   * Each unit multiplies the one before it, so these declarations depend on their order in class
   * initialisation.
   */
  public static long c_mb = c_kb * c_kb; //1048576
  public static long c_gb = c_kb * c_mb; //1073741824
  public static long c_tb = c_kb * c_gb; //1099511627776

  /**
   * Minimums are in kilobytes: 500 * 1024 = 512000 KB, which is 500 MB; undo is 409600 KB and temp
   * 204800 KB.
   */
  public static long c_sysaux_minsz_kb = 500 * c_kb;
  public static long c_undo_minsz_kb = 400 * c_kb;
  public static long c_temp_minsz_kb = 200 * c_kb;

  public static String UPGRADE_PFILES = "upg_pfiles";

  //Multiprocessing Constants
  public static final int CPU_CORES = Runtime.getRuntime().availableProcessors();

  //Basic Constants
  public static final String NOT_DEFINED = "N/A";
  public static final String SEMI_COLON = ";";
  public static final String COLON = ":";
  public static final String SPACE = " ";
  public static final String SINGLE_QUOTE = "'";
  public static final String DOUBLE_QUOTE = "\"";
  public static final String COMMA = ",";
  /**
   * Platform line separator, so text joined with it matches the host rather than always using a
   * bare newline.
   */
  public static final String NEW_LINE = System.lineSeparator();
  public static final String FILE_SEP = File.separator;
  /**
   * Holds File.pathSeparator, the separator between entries of a path list: a colon on Unix-like
   * systems and a semicolon on Windows.
   */
  public static final String DIR_SEP = File.pathSeparator;
  /**
   * Lower-cased once at class load, so the IS_ flags below compare against lower-case fragments.
   */
  public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
  /**
   * A Version-typed null; calling any method through it throws NullPointerException.
   */
  public static final Version NONE = null;
  public static final String TMP_DIR = System.getProperty("java.io.tmpdir");
  public static final String USER_DIR = System.getProperty("user.dir");
  public static final String USERNAME = System.getProperty("user.name");

  public static final String ARCHIVELOG = "ARCHIVELOG";
  /**
   * Substring tests on the lower-cased OS name, fixed at class load; with os.name "Windows 10"
   * only IS_WINDOWS is true.
   */
  public static final boolean IS_WINDOWS = (OS_NAME.contains("windows"));
  public static final boolean IS_SOLARIS = (OS_NAME.contains("sunos"));
  public static final boolean IS_AIX = (OS_NAME.contains("aix"));
  public static final boolean IS_HPUX = (OS_NAME.contains("hpux"));
  /**
   * Matches any name containing "nux", e.g. "linux".
   */
  public static final boolean IS_LINUX = (OS_NAME.contains("nux"));
  public enum WindowsUsers { Administrator, SYSTEM }
  public enum WindowsGroups { Administrators, ORA_DBA }        

  /**
   * Separators at both ends, e.g. /rdbms/admin/ on Unix, so it can sit between a home path and a
   * file name.
   */
  public static final String RDBMS_ADMIN =
    FILE_SEP + "rdbms" + FILE_SEP + "admin" + FILE_SEP;
  /**
   * Evaluated unconditionally during class initialisation on every platform, and its result is
   * fixed for the run.
   */
  public static final String WINDOWS_CMD_PTH = Utilities.getWindowsCmd();
  public static final String WINDOWS_CMD_PAR = "/C";
  public static final String DBS_POSIX = FILE_SEP + "dbs";

  public static final String DBS_WINDOWS = FILE_SEP +"database";
  /**
   * Relative path with platform separators, e.g. cfgtoollogs/upgrade/auto on Unix.
   */
  public static final String JOBMGR_DIR = "cfgtoollogs"+FILE_SEP+"upgrade"+FILE_SEP+"auto"; //$NON-NLS-1$
  /**
   * Chosen once from IS_WINDOWS, which must stay declared above it; on Linux this is /dbs.
   */
  public static final String pfileForTZUpgPath = (IS_WINDOWS ? DBS_WINDOWS : DBS_POSIX);
  public static final int START_VERSION_FOR_2_DIGIT_COMPARISON = 18;

  public static final String PREUPGRADE = "preupgrade";
  public static final String WINDOWS_EXE = ".exe";
  public static final String WINDOWS_BAT = ".bat";
  public static final String WINDOWS_CMD = ".cmd";
  public final static String fullDateFormat = "yyyy-MM-dd HH:mm:ss";
  public static final String PFILE_PREFIX = "upg_pfile";
  public static final String PDBSEED = "PDB$SEED";
  public static final String CDBROOT = "CDB$ROOT";
  /**
   * One shared instance built at class load through Container.newContainer, passing CDBROOT and
   * NOT_DEFINED among its arguments.
   */
  public static final Container CDBROOT_CONTAINER = Container.newContainer("0", "0", "0", CDBROOT, false, false, false, NOT_DEFINED, false, false);

  /**
   * Each ALTER statement ends in a semicolon and a newline, so concatenating several gives one
   * statement per line.
   */
  public static final String OPEN_PDB_SEED = "alter session set container=PDB$SEED;\n";
  public static final String ORACLE_SCRIPT_ON = "alter session set \"_oracle_script\"=true;\n";
  public static final String ORACLE_SCRIPT_OFF = "alter session set \"_oracle_script\"=false;\n";
  public static final String CLOSE_PDB = "alter pluggable database close immediate force instances=all;\n";
  /**
   * Names PDB$SEED explicitly and omits force, unlike CLOSE_PDB.
   */
  public static final String CLOSE_PDB_12101 = "alter pluggable database PDB$SEED close immediate instances=all;\n";
  public static final String OPEN_PDB_RW = "alter pluggable database open read write instances=all;\n";
  public static final String OPEN_PDB_RO = "alter pluggable database open read only instances=all;\n";
  public static final String OPEN_PDBSEED_RO =  "alter pluggable database PDB$SEED open read only instances=all;\n";
  /**
   * These queries end with a semicolon but no newline, unlike the ALTER statements above.
   */
  public static final String RECOVERY_FILE_DEST = "select count(*) FROM SYS.V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;";
  public static final String RECOVERY_FILE_DEST_SIZE = "select VALUE bytes from sys.v$parameter where upper(name)='DB_RECOVERY_FILE_DEST_SIZE';";
  public static final String EE_QUERY = "SELECT count(*) FROM sys.v$version where upper(banner) like '%DATABASE%ENTERPRISE EDITION%';";
  public static final String SE_QUERY = "SELECT count(*) FROM sys.v$version where upper(banner) like '%DATABASE%STANDARD EDITION%';";
  public static final String CATCTL_ORA = "catctl.ora";

  public static final String SYSTEM_TBS = "SYSTEM";
  public static final String SYSAUX_TBS = "SYSAUX";
  public static final String YES = "YES";
  public static final String NO = "NO";
  public static final String ACTION_START = "STARTED";
  public static final String ACTION_END = "FINISHED";
  /**
   * Each suffix begins with a dot, e.g. "X" + err gives "X.ERROR".
   */
  public static final String err = ".ERROR";
  public static final String cse = ".CAUSE";
  public static final String actn = ".ACTION";
  public static final String HASHTAG = "#";
  /**
   * These four paths begin with a slash; ERROR_LANG_TEXT below names the same error path without
   * one.
   */
  public static final String COMMON_LANG_TEXT = "/resources/common/lang/text";
  public static final String PREUPGRADE_LANG_TEXT = "/resources/preupgrade/lang/text";
  public static final String AUTOPREUPGRADE_LANG_TEXT = "/resources/autoupgrade/lang/text";
  public static final String ERROR_MANAGEMENT_LANG_TEXT = "/resources/common/error_mgtm/errors";
  public static final String ERROR_LANG_TEXT = "common/error_mgtm/errors";
  // Default values for KV pair
  public static final long C_UNKNOWN_NUMBER = -1L;
  /**
   * String counterpart of the -1 unknown-number default above.
   */
  public static final String C_UNKNOWN_STRING = "UNKNOWN";

  // The following server components are desupported
  public static final ArrayList<String> DESUPPORTED_SERVER_COMPONENTS = new ArrayList<String>(Arrays.asList("AMD","APEX","EXF","RUL"));
}
