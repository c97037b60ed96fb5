/*
 * Launches external programs and SQL*Plus sessions under a configured Oracle home and gathers
 * their merged output. startProcess checks that the executable exists and can run. It then builds
 * a ProcessBuilder in the work directory with stderr folded into stdout, and puts the Oracle bin
 * directory first on PATH and the Oracle lib directory first on the platform library path through
 * setLibsForSqlplus. doCmds wraps the command in the Windows shell when needed, starts it, and
 * records it in processList so destroyAllProcesses can kill it from another thread. It then feeds
 * it input through executeCmds and turns the exit code and output into a ProcessResult. The
 * startSqlPlusProcess variants instead hand back a live sqlplus process, optionally logged in as
 * sysdba and switched into a container.
 */
package oracle.upgrade.commons.processes;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.security.Security;

/**
 * This module implements the pieces to execute a process and returns results. The pieces are
 * oracle directory, sid and commands to be executed in a process.
 */
public class ExecuteProcess
{
  /**
   * Declared before the static message strings below, which are built from it during class
   * initialization, so it must stay first.
   */
  private static final Language lang = Language.getInstance();

  /**
   * The Class ProcessResult.
   */
  public class ProcessResult
  {

    /** The output str. */
    private String outputStr;

    /** The error code. */
    private final int errorCode;

    /** The constant SUCCESS. */
    private static final int SUCCESS = 0;

    /**
     * Instantiates a new process result.
     *
     * @param outputStr
     *          the output str
     * @param errorCode
     *          the error code
     */
    private ProcessResult(final String outputStr, final int errorCode)
    {
      // A null output is stored as an empty string, so the getters, hadNoOutput and trimNewLines
      // below can call String methods on it without a null check.
      this.outputStr = outputStr != null ? outputStr : "";
      this.errorCode = errorCode;
    }

    /**
     * Get the raw output from the process, or an empty string if no result.
     * 
     * @return The raw output from the process, which may be the empty string
     */
    public String getRawOutput()
    {
      return outputStr;
    }

    /**
     * Get the output for log file (EN) purposes.
     * 
     * @return The output for log file viewing.
     */
    public String getLoggedOutput()
    {
      // Output that is blank or only whitespace is replaced by the English EMPTY_RESULT text;
      // getLoggedLocalOutput does the same with the localized text.
      return !hadNoOutput() ? outputStr : lang.entxt("EMPTY_RESULT");
    }

    /**
     * Get the output for local logging purposes.
     * 
     * @return The output for local terminal viewing.
     */
    public String getLoggedLocalOutput()
    {
      return !hadNoOutput() ? outputStr : lang.txt("EMPTY_RESULT");
    }

    /**
     * Return true if this process had no output
     * 
     * @return true if there was no output
     */
    public boolean hadNoOutput()
    {
      // Whitespace counts as no output, so an output of "\n  " makes this return true.
      return outputStr.trim().length() == 0;
    }

    /**
     * @return the errorCode
     */
    public int getErrorCode()
    {
      return errorCode;
    }

    /**
     * Trim New lines.
     */
    public void trimNewLines()
    {
      // Deletes every platform line separator and then trims, changing the stored output for all
      // later getters; on Unix "a\nb\n" becomes "ab". The separator characters contain no regex
      // metacharacters, so replaceAll matches them literally.
      outputStr = outputStr.replaceAll(NEW_LINE, "").trim();
    }

    /**
     * Was successful.
     *
     * @return true, if successful
     */
    public boolean wasSuccessful()
    {
      // Only exit code 0 counts as success; the -1 used for a process that never started or was
      // still alive counts as failure.
      return getErrorCode() == SUCCESS;
    }

    /**
     * Returns true if the output string contains an ORA- error.
     * 
     * @return true if the output contains "ORA-"
     */
    public boolean hasOraError()
    {
      // Matches "ORA-" anywhere in the output, including inside longer text.
      return outputStr != null && outputStr.contains("ORA-");
    }
  }

  /** The Constant OS_NAME. */
  private final String OS_NAME = System.getProperty("os.name").toLowerCase();

  /**
   * Also written after each command sent to a child's stdin; ProcessResult is an inner class and
   * reads this same field from its enclosing instance.
   */
  private final String NEW_LINE = System.getProperty("line.separator");

  /** The Constant logger. */
  private final UpgLogger logger;

  /** The process list. */
  private final List<Process> processList = Collections.synchronizedList(new ArrayList<>());

  /**
   * Supplies the Oracle home, SID, work directory, extra environment variables and the
   * source/target selection used by every launch method.
   */
  private final ExecutionEnv env;

  /** The Constant EXECUTING_CMDS_MSG. */
  private static final String EXECUTING_CMDS_MSG = lang.entxt("EXECUTING_CMDS") + " "
      + lang.entxt("COMMANDS");

  /** The Constant SQL_COMMAND_MSG. */
  private static final String SQL_COMMAND_MSG = lang.entxt("SQL_COMMAND") + " "
      + lang.entxt("COMMAND");

  /** The Constant VALIDATE_CMD_MSG. */
  private static final String VALIDATE_CMD_MSG = lang.entxt("VALIDATING") + " "
      + lang.entxt("COMMAND");

  /** The Constant CALLING_REDIRECT_MSG. */
  private static final String CALLING_REDIRECT_MSG = lang.entxt("PROCESSBUILDER")
      + lang.entxt("REDIRECTERRSTREAM");

  /** The Constant SETTING_ENVIRONMENT_MSG. */
  private static final String SETTING_ENVIRONMENT_MSG = lang.entxt("SETTING") + " "
      + lang.entxt("ORACLE_ENV");

  /** The Constant SQL_SENDING_MSG. */
  private static final String SQL_SENDING_MSG = lang.entxt("SENDING") + " " + SQL_COMMAND_MSG
      + ":" + " ";

  /** The Constant SENDING_COMMAND_MSG. */
  private static final String SENDING_COMMAND_MSG = lang.entxt("SENDING") + " "
      + lang.entxt("COMMANDS");

  public ExecuteProcess(final ExecutionEnv env, UpgLogger logger)
  {
    this.logger = logger;
    this.env = env;
  }

  /**
   * Set executable path. Add the oracle installation path to the fron of it.
   *
   * @param runCommand
   *          the run command
   * @return the process
   */
  public Process startProcess(final List<String> runCommand)
  {
    final String oracleHome = env.getOracleHome();
    final String oracleBin = oracleHome + File.separator + "bin";
    final String currPath = System.getenv("PATH");
    final String newPath = oracleBin + File.pathSeparator + currPath;
    // The first element must be a path to an existing file, because the check below uses File and
    // not a PATH search; an empty list throws IndexOutOfBoundsException here.
    final String command = runCommand.get(0);
    String msgeng;
    String msgloc;

    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("BEGIN") + command);
    logger.info(lang.entxt("BEGIN") + VALIDATE_CMD_MSG);

    File file = new File(command);
    // On Windows a missing name is retried with .exe, then .cmd, then .bat, and the first one that
    // exists is the one validated.
    if (!file.exists() && Constants.IS_WINDOWS)
    {
      file = new File(command + ".exe");
      if (!file.exists())
        file = new File(command + ".cmd");
      if (!file.exists())
        file = new File(command + ".bat");
    }
    // Failure is reported by returning null rather than throwing, so callers must test for null,
    // as doCmds does.
    if (!file.exists())
    {
      msgeng = lang.entxt("INVALID_COMMAND", command);
      msgloc = lang.txt("INVALID_COMMAND", command);
      logger.warn(msgeng, msgloc);
      return null;
    }
    if (!file.canExecute())
    {
      logger.warn(lang.entxt("COMMAND_UNABLE_EXECUTE", command),
          lang.txt("COMMAND_UNABLE_EXECUTE", command));
      return null;
    }

    logger.info(lang.entxt("END") + VALIDATE_CMD_MSG);

    final File workDir = new File(env.getWorkDir());

    logger.info(lang.entxt("BEGIN") + lang.entxt("PROCESSBUILDER"));
    final ProcessBuilder processBuilder = new ProcessBuilder(runCommand).directory(workDir);
    logger.info(lang.entxt("END") + lang.entxt("PROCESSBUILDER"));

    logger.info(lang.entxt("BEGIN") + CALLING_REDIRECT_MSG);

    // Merging stderr into stdout lets one reader drain both streams, and the text returned in a
    // ProcessResult then includes error messages.
    processBuilder.redirectErrorStream(true);

    logger.info(lang.entxt("END") + CALLING_REDIRECT_MSG);

    logger.info(lang.entxt("BEGIN") + SETTING_ENVIRONMENT_MSG);

    final Map<String, String> processEnv = processBuilder.environment();

    // The environment from env is applied first, so any PATH or library-path value it sets is then
    // overwritten by the two steps below.
    env.addEnvToProcess(processEnv, logger);

    // Putting the Oracle bin directory first means its binaries win over same-named programs found
    // later on the inherited PATH.
    processEnv.put("PATH", newPath);

    setLibsForSqlplus(processEnv, oracleHome);

    logger.info(lang.entxt("END") + SETTING_ENVIRONMENT_MSG);

    logger.info(lang.entxt("BEGIN") + lang.entxt("CREATE_PROCESS"));

    Process process;
    try
    {
      // If start fails, the IOException is logged and null is returned; the finally block logs the
      // END and STOP markers on both paths.
      process = processBuilder.start();
    }
    catch (final IOException e)
    {
      process = null;
      msgeng = lang.entxt("IOEXCEPTION_ERROR") + lang.entxt("PROCESS_CREATION_FAILED_MSG")
          + e.getMessage();
      msgloc = lang.txt("IOEXCEPTION_ERROR") + lang.txt("PROCESS_CREATION_FAILED_MSG");
      logger.error(msgeng, e, msgloc);
      return process;
    }
    finally
    {
      logger.info(lang.entxt("END") + lang.entxt("CREATE_PROCESS"));
      logger.info(lang.entxt("END") + command);
      logger.info(lang.entxt("STOP"));
    }

    return process;
  }

  /**
   * Writes one line of the form "connect user/password as sysdba" to the sqlplus stdin; the user
   * and password are written as the bytes Security returns.
   */
  private void login(final OutputStream stdin) throws AutoUpgException, IOException
  {
    logger.debug("Adding connection information");
    final Security security = Security.newInstance();
    stdin.write("connect ".getBytes());
    stdin.write(security.getUser());
    stdin.write("/".getBytes());
    stdin.write(security.getPass());
    stdin.write(" as sysdba".getBytes());
    stdin.write(NEW_LINE.getBytes());
    logger.debug("Done adding connection information");
  }

  public Process startSilentSqlProcessWithLogin(final UpgradeConfig uc, final String conName)
      throws IOException, AutoUpgException
  {
    // The two flags select the -silent switch and whether login and the container switch are sent;
    // the without-login variant passes no container name.
    return startSqlPlusProcess(uc, conName, true, true);
  }

  public Process startSilentSqlProcessWithoutLogin(final UpgradeConfig uc)
      throws IOException, AutoUpgException
  {
    return startSqlPlusProcess(uc, null, true, false);
  }

  public Process startNonSilentSqlProcessWithLogin(final UpgradeConfig uc, final String conName)
      throws IOException, AutoUpgException
  {
    return startSqlPlusProcess(uc, conName, false, true);
  }

  private Process startSqlPlusProcess(final UpgradeConfig uc, final String conName,
      final boolean useSilentMode, final boolean login) throws IOException, AutoUpgException
  {
    final String oracleBin = env.getOracleHome() + File.separator + "bin";
    final String sqlPlus = oracleBin + File.separator + "sqlplus";
    final List<String> sqlplusCmd;

    // /nolog starts sqlplus without connecting, so the credentials can be sent later through
    // stdin; -silent suppresses the banner and prompts in the output.
    if (useSilentMode)
      sqlplusCmd = Arrays.asList(sqlPlus, "-silent", "/nolog");
    else
      sqlplusCmd = Arrays.asList(sqlPlus, "/nolog");

    logger.info(lang.entxt("BEGIN") + sqlplusCmd);

    final File workDir = new File(env.getWorkDir());
    final ProcessBuilder processBuilder = new ProcessBuilder(sqlplusCmd).directory(workDir);
    processBuilder.redirectErrorStream(true);
    
    logger.info(lang.entxt("BEGIN") + SETTING_ENVIRONMENT_MSG);

    Map<String, String> processEnv = processBuilder.environment();
    
    env.addEnvToProcess(processEnv, logger);

    final String currPath = System.getenv("PATH");
    final String newPath = oracleBin + File.pathSeparator + currPath;
    processEnv.put("PATH", newPath);
    logger.debug("PATH=" + newPath);
    
    // The environment is built in the same order as in startProcess: env additions, then PATH,
    // then the library path.
    setLibsForSqlplus(processEnv, env.getOracleHome());
    
    logger.info(lang.entxt("END") + SETTING_ENVIRONMENT_MSG);
    logger.info(lang.entxt("BEGIN") + lang.entxt("CREATE_PROCESS"));

    // Unlike startProcess, the executable is not checked first and an IOException propagates to
    // the caller. The process is also not added to processList, so the caller owns it and
    // destroyAllProcesses will not kill it.
    final Process process = processBuilder.start();

    logger.info(lang.entxt("END") + lang.entxt("CREATE_PROCESS"));

    // Without login the caller receives a bare /nolog session with nothing written to it.
    if (!login)
    {
      return process;
    }

    final OutputStream stdin = process.getOutputStream();
    login(stdin);

    // The container is switched only in a CDB, for a named container other than CDB$ROOT, and only
    // if the name differs from the SID or the SID itself is registered as a container. For
    // example, conName equal to the SID with no such container leaves the session in the root.
    if (uc.isCdb() && conName != null && !conName.equals("CDB$ROOT")
        && (!conName.equals(uc.getSID()) || uc.getContainer(uc.getSID()).isPresent()))
    {
      final Optional<Container> container = uc.getContainer(conName);
      // An unknown container throws only after sqlplus has started and the credentials have been
      // written.
      if (!container.isPresent())
        throw new AutoUpgException(lang.txt("NO_CONTAINER_SWITCH", conName));

      logger.debug("alter session set \"_oracle_script\"=true;\n");
      // _oracle_script is turned on before the switch. WHENEVER SQLERROR EXIT makes a failed
      // container switch end sqlplus, so later commands do not run in the wrong container, and
      // CONTINUE then restores normal error handling.
      stdin.write("alter session set \"_oracle_script\"=true;\n".getBytes());
      String exitOnError = "WHENEVER SQLERROR EXIT;" + NEW_LINE;
      logger.debug(exitOnError);
      stdin.write(exitOnError.getBytes());
      String setContainer = "alter session set container=\"" + conName + "\";" + NEW_LINE;
      logger.debug(setContainer);
      stdin.write(setContainer.getBytes());
      String continueOnError = "WHENEVER SQLERROR CONTINUE;" + NEW_LINE;
      logger.debug(continueOnError);
      stdin.write(continueOnError.getBytes());

      // The version compared is that of whichever database env currently points at, source or
      // target.
      final String currentVersion = env.getSelectDB() == ExecutionEnv.SelectDB.SOURCE
          ? uc.getSourceVersion()
          : uc.getTargetVersion();
      // _oracle_script is turned off again for every non-proxy PDB, and for a proxy PDB only when
      // the version is known and cmpVersions against V19 returns zero or more. A proxy PDB whose
      // version is "N/A" keeps it on.
      boolean setOracleScriptOff = !container.get().isProxyPdb() ||
          (!currentVersion.equals("N/A") && Utilities.cmpVersions(currentVersion, Version.V19) >= 0);
      if (setOracleScriptOff)
      {
        logger.debug("alter session set \"_oracle_script\"=false;\n");
        stdin.write("alter session set \"_oracle_script\"=false;\n".getBytes());
      }
    }

    return process;
  }

  /**
   * The env parameter hides the env field here and is the child's environment map. Each branch
   * puts oracleHome/lib before the value this JVM inherited, not before the value already in the
   * map. For example, Linux with LD_LIBRARY_PATH=/usr/lib and home /u01/db gives
   * "/u01/db/lib:/usr/lib".
   */
  private void setLibsForSqlplus(Map<String, String> env, String oracleHome)
  {
    String libpath = "Not Set";

    logger.info(lang.entxt("START"));

    if (OS_NAME.contains("linux"))
    {
      if (System.getenv("LD_LIBRARY_PATH") != null)
      {
        libpath = oracleHome + File.separator + "lib" + File.pathSeparator
            + System.getenv("LD_LIBRARY_PATH");
        env.put("LD_LIBRARY_PATH", libpath);
      }
      else
      {
        libpath = oracleHome + File.separator + "lib";
        env.put("LD_LIBRARY_PATH", libpath);
      }
    }
    else if (OS_NAME.contains("sunos"))
    {
      // On Solaris the 64-bit variable is extended only if it is already set, while
      // LD_LIBRARY_PATH is always set; the logged value is the LD_LIBRARY_PATH one.
      if (System.getenv("LD_LIBRARY_PATH_64") != null)
      {
        libpath = oracleHome + File.separator + "lib" + File.pathSeparator
            + System.getenv("LD_LIBRARY_PATH_64");
        env.put("LD_LIBRARY_PATH_64", libpath);
      }
      if (System.getenv("LD_LIBRARY_PATH") != null)
      {
        libpath = oracleHome + File.separator + "lib" + File.pathSeparator
            + System.getenv("LD_LIBRARY_PATH");
        env.put("LD_LIBRARY_PATH", libpath);
      }
      else
      {
        libpath = oracleHome + File.separator + "lib";
        env.put("LD_LIBRARY_PATH", libpath);
      }
    }
    else if (OS_NAME.contains("aix"))
    {
      if (System.getenv("LIBPATH") != null)
      {
        libpath = oracleHome + File.separator + "lib" + File.pathSeparator
            + System.getenv("LIBPATH");
        env.put("LIBPATH", libpath);
      }
      else
      {
        libpath = oracleHome + File.separator + "lib";
        env.put("LIBPATH", libpath);
      }
    }
    else
    {
      // Any other OS name, Windows included, uses lib32 when that directory exists under the home
      // and otherwise uses lib without keeping the inherited value.
      final String libPth32 = oracleHome + File.separator + "lib32";
      final File file = new File(libPth32);
      if (file.exists())
      {
        libpath = System.getenv("LD_LIBRARY_PATH") != null
            ? libPth32 + File.pathSeparator + System.getenv("LD_LIBRARY_PATH") : libPth32;
        env.put("LD_LIBRARY_PATH", libpath);
      }
      else
      {
        libpath = oracleHome + File.separator + "lib";
        env.put("LD_LIBRARY_PATH", libpath);
      }
    }

    logger.debug("LIBRARY_PATH=" + libpath);
    logger.info(lang.entxt("STOP"));
  }

  /**
   * Execute commands.
   *
   * @param process
   *          the process
   * @param commands
   *          the commands
   * @param fileName
   *          the file name
   * @return the string
   */
  private String executeCmds(final Process process, final List<String> commands,
      final String fileName)
  {
    final StringBuffer retResult = new StringBuffer();
    // Used only for logging, but a non-null empty list throws IndexOutOfBoundsException here.
    String cmd = commands != null ? commands.get(0) : "None";
    final String processMsg = process != null ? process.toString() : "0";
    final String startMsg = lang.entxt("PROCESS_EQ") + processMsg + " " + lang.entxt("COMMAND")
        + " " + cmd;
    String msgeng = null;
    String msgloc = null;

    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("BEGIN") + startMsg);

    // For a null process the file name is returned in place of output; doCmds never gets here
    // because it checks for null first.
    if (process == null)
    {
      msgeng = lang.entxt("INVALID_PROCID");
      msgloc = lang.txt("INVALID_PROCID");
      logger.info(msgeng, msgloc);
      logger.info(lang.entxt("END") + startMsg);
      logger.info(lang.entxt("STOP"));
      return fileName;
    }

    try
    {
      logger.info(lang.entxt("BEGIN") + SENDING_COMMAND_MSG);

      final OutputStream outputStream = process.getOutputStream();

      final PrintWriter printWriter = new PrintWriter(outputStream);

      if (commands != null)
      {
        int i = 0;
        while (i < commands.size())
        {
          logger.info(lang.entxt("BEGIN") + SQL_SENDING_MSG + commands.get(i));

          cmd = commands.get(i) + NEW_LINE;

          // println appends its own separator after the one already added, so "exit" is sent as
          // "exit\n\n" on Unix.
          printWriter.println(cmd);

          logger.info(lang.entxt("END") + SQL_SENDING_MSG + commands.get(i));

          ++i;
        }
      }

      // Closing the writer closes the child's stdin and signals end of input; a program that reads
      // until EOF, such as sqlplus, can then finish, and waitFor can return.
      printWriter.close();

      logger.info(lang.entxt("END") + SENDING_COMMAND_MSG);
      logger.info(lang.entxt("BEGIN") + lang.entxt("RETRIEVING_RESULTS"));

      final StringBuffer stdout = new StringBuffer();

      // A reader thread drains the merged output into stdout, and fileName is passed on to it.
      // Joining it before copying stdout means the thread has finished appending.
      final Thread stdoutThread = ReadInputStream.asynchronousRead(process.getInputStream(), stdout,
          fileName, logger);

      stdoutThread.join();

      process.waitFor();
      logger.info(lang.entxt("END") + lang.entxt("RETRIEVING_RESULTS"));
      logger.info(lang.entxt("END") + startMsg);

      retResult.append(stdout);
    }
    catch (final InterruptedException e)
    {
      // Restores the interrupt flag. Because stdout is copied only after waitFor, an interrupted
      // run returns an empty string.
      Thread.currentThread().interrupt();
      msgeng = lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
      msgloc = lang.txt("IOEXCEPTION_ERROR");
      logger.error(msgeng, e, msgloc);
    }
    finally
    {
      logger.info(lang.entxt("STOP"));
    }

    return retResult.toString();
  }

  /**
   * Do commands.
   *
   * @param runCommand
   *          the run command
   * @param commands
   *          the commands
   * @param fileName
   *          the file name
   * @return the process result
   */
  public ProcessResult doCmds(final List<String> runCommand, final List<String> commands,
      final String fileName)
  {
    return doCmds(runCommand, commands, fileName, false);
  }

  public ProcessResult doCmds(final List<String> runCommand, final List<String> commands,
      final String fileName, final boolean suppressWarningOnError)
  {
    // The null-safe name is only for the log message; the original fileName, possibly null, is
    // what is passed on to executeCmds.
    final String fileNam = fileName != null ? fileName : "None";
    final String cmd = commands != null ? commands.get(0) : "None";
    final String runCmd = runCommand.toString();
    String msgeng = null;
    String msgloc = null;
    final String EQUAL_MSG = "=";

    final String startMsg = lang.entxt("ORACLE_HOME") + EQUAL_MSG + env.getOracleHome() + " "
        + lang.entxt("ORACLE_SID") + EQUAL_MSG + env.getOracleSid() + " "
        + lang.entxt("RUN_COMMAND") + " " + EQUAL_MSG + runCmd + " " + lang.entxt("COMMAND")
        + EQUAL_MSG + cmd + " " + lang.entxt("FILENAME") + EQUAL_MSG + fileNam;

    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("BEGIN") + startMsg);

    final List<String> runOsCommand = new ArrayList<>();
    // On Windows the command runs through the configured shell with /C, so ["dir"] becomes
    // [WINDOWS_CMD_PTH, "/C", "dir"]. startProcess then validates the shell path rather than the
    // caller's first element.
    if (Constants.IS_WINDOWS)
    {
      runOsCommand.add(Constants.WINDOWS_CMD_PTH);
      runOsCommand.add("/C");
    }

    runOsCommand.addAll(runCommand);

    // start the process using startProcess as it goes through
    // number of checks before starting the process.
    logger.info(lang.entxt("BEGIN") + lang.entxt("START_PROCESS"));
    final Process process = startProcess(runOsCommand);

    if (process == null)
    {
      msgeng = lang.entxt("INVALID_PROCID");
      msgloc = lang.txt("INVALID_PROCID");
      logger.info(msgeng, msgloc);
      // The failure result has exit code -1 and names runCommand.get(0), not the shell wrapper.
      final ProcessResult pResult = newFailedProcessResult(runCommand.get(0));
      logger.warn(lang.entxt("PROCESS_RESULT", pResult.getErrorCode(), pResult.getLoggedOutput()));
      return pResult;
    }

    // Registered before the commands are sent, so destroyAllProcesses can kill it while
    // executeCmds is still waiting.
    processList.add(process);

    final String processMsg = process.toString();
    logger.info(lang.entxt("END") + lang.entxt("START_PROCESS") + " " + processMsg);
    logger.info(lang.entxt("BEGIN") + EXECUTING_CMDS_MSG);

    final String retBuffer = executeCmds(process, commands, fileName);

    logger.info(lang.entxt("END") + EXECUTING_CMDS_MSG);
    logger.info(lang.entxt("END") + startMsg);

    // After waitFor the process has normally exited; if it is still alive, for example after an
    // interrupted wait, -1 is used, which wasSuccessful treats as failure.
    final ProcessResult pResult = newProcessResult(retBuffer,
        process.isAlive() ? -1 : process.exitValue());

    if (pResult.wasSuccessful())
      logger.info(lang.entxt("PROCESS_OK", pResult.getLoggedOutput()));
    else if (suppressWarningOnError)
      logger.info(lang.entxt("PROCESS_RESULT", pResult.getErrorCode(), pResult.getLoggedOutput()));
    else
      logger.warn(lang.entxt("PROCESS_RESULT", pResult.getErrorCode(), pResult.getLoggedOutput()));

    // The process is destroyed whether or not it succeeded, and then removed from the list.
    destroyProcess(process);

    // Locking this matches the synchronized destroyAllProcesses, so this removal cannot interleave
    // with that sweep.
    synchronized (this)
    {
      processList.remove(process);
    }

    logger.info(lang.entxt("STOP"));

    return pResult;
  }

  /**
   * Destroy process.
   *
   * @param process
   *          the process
   */
  private void destroyProcess(final Process process)
  {
    logger.info(lang.entxt("START"));

    if (process != null)
    {
      logger.info(lang.entxt("BEGIN") + lang.entxt("EXIT_PROC"));

      process.destroy();

      logger.info(lang.entxt("END") + lang.entxt("EXIT_PROC"));
    }

    logger.info(lang.entxt("STOP"));
  }

  /**
   * Destroy all processes from the list.
   */
  public synchronized void destroyAllProcesses()
  {
    // Iterating a Collections.synchronizedList requires holding the list's own lock; the locks are
    // taken in the order this, then processList.
    synchronized (processList)
    {
      final Iterator<Process> processIterator = processList.iterator();
      while (processIterator.hasNext())
      {
        destroyProcess(processIterator.next());
        processIterator.remove();
      }
    }
  }

  /**
   * Instantiates a new process result.
   * 
   * @param outputStr
   *          The process output string
   * @param errCode
   *          The error code
   * @return A new ProcessResult
   */
  private ProcessResult newProcessResult(final String outputStr, final int errCode)
  {
    return new ProcessResult(outputStr, errCode);
  }

  /**
   * Instantiates a new failed process result.
   * 
   * @param processName
   *          The name of the process which failed to execute
   * @return A ProcessResult indicating the process failed to execute
   */
  private ProcessResult newFailedProcessResult(final String processName)
  {
    // Uses the same -1 code as a process still alive after the run, so wasSuccessful reports
    // false, and the English message names the program that could not start.
    return new ProcessResult(lang.entxt("PROCESS_NO_EXECUTION", processName), -1);
  }
}
