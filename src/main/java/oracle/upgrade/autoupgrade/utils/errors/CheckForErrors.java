package oracle.upgrade.autoupgrade.utils.errors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.ErrConstants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class CheckForErrors
{
  private final UpgLogger logger;

  private final Language lang = Language.getInstance();
  private final BackBone backBone;
  private final ExecuteProcess executeProcess;
  private final String oracleHome;
  private final String dbName;
  private final String moduleName;
  private final String FATAL_ERRORS  = "^\\.?ORA-00600|^\\.?ORA-07445";

  private final String BUF_NULL_MSG  = lang.entxt("CHECKING_BUFFER") + " " +
                                       lang.entxt("BUFFER_NULL");
  private final String BUF_ERROR_MSG = lang.entxt("CHECKING_BUFFER") + " " +
                                       lang.entxt("BUFFER_ERRORS");
  private final String BUF_OKAY_MSG  = lang.entxt("CHECKING_BUFFER") + " " +
                                       lang.entxt("BUFFER_OKAY");

  private Pattern gptnSqlError;
  private Pattern gptnIgnoreError;

  private Pattern gptnStopError;
  private Pattern gptnFatalError;
  private Pattern gptnWarning;
  public final int SUCCESS       = 0;
  public final int    ERROR         = 1;
  public final int    COM_ERROR     = 2;
  public final int    FATAL_ERROR   = 3;

  public CheckForErrors(String oracleHome, String oracleSid, UpgLogger logger, String dbName,
                        int jobId, String moduleName)
  {
    gptnSqlError = ErrConstants.SQL_ERRORS.getRegex();
    gptnStopError = ErrConstants.STOP_ERRORS.getRegex();
    gptnFatalError = Pattern.compile(FATAL_ERRORS);
    gptnIgnoreError = ErrConstants.IGNORE_ERRORS.getRegex();
    gptnWarning = ErrConstants.WARNINGS.getRegex();
    this.logger = logger;
    this.oracleHome = oracleHome;
    this.dbName = dbName;
    if (jobId != -1)
    {
      backBone = new BackBone(jobId);
    }
    else
    {
      backBone = null;
    }
    this.executeProcess = new ExecuteProcess(ExecutionEnv.getOracleHomeOnlyEnv(oracleHome), this.logger);
    this.moduleName = moduleName;
  }


  public CheckForErrors(String oracleHome, String oracleSid, UpgLogger logger, String dbName,
                        String moduleName)
  {
    this(oracleHome, oracleSid, logger, dbName, -1, moduleName);
  }
  //--------------------------------------------------------------------------
  // getOracleError
  //--------------------------------------------------------------------------
 /**
    Maps the specified error from (ORA-xxxxx or xxx-xxxxx) to a numeric
    error code and invokes the oerr utility to retrieve the meaning of
    error and possible causes.

    @param line the error string
    @return the result of the oerr utility
 */

  private String getOracleError(String line)
  {
    logger.info(lang.entxt("START"));

    if (Constants.IS_WINDOWS)
    {
      return " ";

    }

    Pattern oraPattern = Pattern.compile("^(...)-(\\d{4,5}):");

    Matcher oraMatcher = oraPattern.matcher(line);

    if (! oraMatcher.find())
    {
      logger.info(lang.entxt("END"));

      return " ";
    }

    String errorPrefix = oraMatcher.group(1);
    String errorNumber = oraMatcher.group(2);

    List<String> runCommand = new ArrayList<>();

    runCommand.add(oracleHome + File.separator + "bin" + File.separator + "oerr");
    runCommand.add(errorPrefix);
    runCommand.add(errorNumber);

    logger.info(lang.entxt("BEGIN") + runCommand.get(0));
    ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand,null,null);
    logger.info(lang.entxt("END") + runCommand.get(0));
    logger.info(lang.entxt("END"));
    return pResult.getRawOutput();
  }

  //--------------------------------------------------------------------------
  // checkBuf
  //--------------------------------------------------------------------------
   /**
    Checks the specified buffer for errors and issues appropriately formatted
    informative, warning, and error messages.

    @param buffer the SQL*Plus buffer
    @return the highest error (error/fatal/warning) level found in the
            buffer
  */

  public int checkBuf(String buffer)
  {
    return checkBuf(null, buffer);
  }

  public int checkBuf(String conName, String buffer)
  {
    int retstatus = 0;
    int status    = 0;
    int idx       = 1;

    logger.info(lang.entxt("START"));

    // Print the starting message
    logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_BUFFER"));

    // Check whether the buffer is empty or not
    if (buffer == null || buffer.length() == 0)
    {
      logger.info(lang.entxt("END") + BUF_NULL_MSG);

      return retstatus;
    }

    // Process the buffer line by line
    String[] lines = buffer.split(Constants.NEW_LINE);

    for (String line : lines)
    {
      status = checkForErrors(conName, line, "Buffer", idx);

      if (retstatus < status) retstatus = status;

      if (status != this.SUCCESS && status != this.ERROR) break;

      idx++;
    }

    // Print the ending message
    String msg = BUF_ERROR_MSG;

    if (retstatus == this.SUCCESS) msg = BUF_OKAY_MSG;

    logger.info(lang.entxt("END") + msg);
    logger.info(lang.entxt("STOP"));

    return retstatus;
  }

  //--------------------------------------------------------------------------
  // checkFile
  //--------------------------------------------------------------------------

    public int checkFile(String fileName)
    {
      return checkFile(null,  fileName);
    }

  /**
  Checks the specified SQL script file for errors and issues appropriately
  formatted informative, warning, and error messages.

  @param conName the container name, or null
  @param fileName the file name
  @return the highest error (error/fatal/warning) level found in the file
*/

  public int checkFile(String conName, String fileName)
  {
    int              status  = 0;
    int              retstatus  = 0;
    int              lineCounter  = 1;

    logger.info(lang.entxt("START"));

    // Check whether the file name is null
    if (fileName == null)
    {
      logger.info(lang.entxt("FILE_NULL", fileName));
      logger.info(lang.entxt("STOP"));

      return retstatus;
    }

    // Print the starting message
    logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_FILE", fileName));

    logger.info(lang.entxt("BEGIN") + lang.entxt("OPENING_FILE", fileName));

    // The exception handling is performed at this top level so that any
    // exceptions for read() or close() can be handled here.

    try
    {
      try (BufferedReader br = new BufferedReader(new FileReader(fileName));)
      {
        logger.info(lang.entxt("BEGIN") + lang.entxt("READING_FILE", fileName));

        String line = "";

        // Read the file line-by-line
        while ((line = br.readLine()) != null)
        {
          status = checkForErrors(conName, line, fileName, lineCounter);

          if (retstatus < status) retstatus = status;

          if (status != this.SUCCESS && status != this.ERROR) break;

          lineCounter++;
        }

        logger.info(lang.entxt("END") + lang.entxt("READING_FILE", fileName));
      }
    }
    catch (java.io.FileNotFoundException e)
    {
      retstatus = this.ERROR;

      // Construct the error message and log it
      String msgeng = lang.entxt("FILENAME_NOT_FOUND") + " " + e.getMessage();
      String msgloc = lang.txt("FILENAME_NOT_FOUND");

      logger.error(msgeng, e, msgloc);
    }
    catch (java.io.IOException e)
    {
      retstatus = this.ERROR;

      String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + fileName + " " +
        e.getMessage();
      String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + fileName;

      logger.error(msgeng, e, msgloc);
    }
    finally
    {
      logger.info(lang.entxt("END") + lang.entxt("OPENING_FILE", fileName));
    }

    // Print the ending message
    String message;

    if (retstatus == this.SUCCESS)
    {
      message = lang.entxt("FILE_OKAY", fileName);
    }
    else
    {
      message = lang.entxt("FILE_ERRORS", fileName);
    }

    logger.info(lang.entxt("END") + message);
    logger.info(lang.entxt("STOP"));

    return retstatus;
  }

  //--------------------------------------------------------------------------
  // checkForErrors
  //--------------------------------------------------------------------------

  /**
    Checks the specified line of text for errors and issues appropriately
    formatted informative, warning, and error messages.

    @param line the line of text
    @return the error (error/fatal/warning) level of the line
   */
  private int checkForErrors(String conName, String                line,
                             String                fileName, int lineCounter)
  {
    String dbDisplayName = (dbName != null) ? dbName : "None";
    if ((conName != null) && (!conName.equals(""))) {
      dbDisplayName = dbDisplayName + "-" + conName;
    }
    boolean          isOkay       = true;
    String           msgeng       = null;
    String           msgloc       = null;
    String           msg          = null;
    String           infoloc      = null;
    boolean executionError = false;
    String errorMessage = "";

    // First check to see if the error is one of the warnings

    isOkay = isLineOkay(line, gptnWarning, gptnIgnoreError);

    if (! isOkay)
    {
      msg  = lang.entxt("AT_LINE_WARNING", Integer.toString(lineCounter),
                        fileName);

      // Get the detailed error info if Unix platform
      infoloc = getOracleError(line);

      // Format the warning message in the English language
      msgeng = lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + lang.entxt("CAUSE", msg)
                       + lang.entxt("REASON", line)               +
                       lang.entxt("ACTION", lang.entxt("MANUAL"))    +
                       lang.entxt("DETAIL_INFO", infoloc);

       // Format the warning message in the current locale language
       msg  = lang.txt("AT_LINE", Integer.toString(lineCounter),
                                   fileName);

       msgloc = lang.txt("DBNAME_QUALIFIED", dbDisplayName) + lang.txt("CAUSE", msg)                   +
                         lang.txt("REASON", line)               +
                         lang.txt("ACTION", lang.txt("MANUAL"))    +
                         lang.txt("DETAIL_INFO", infoloc);

      logger.warn(msgeng, msgloc);
    }

    isOkay = isLineOkay(line, gptnSqlError, gptnIgnoreError);

    if (isOkay) return this.SUCCESS;

    msg  = lang.entxt("AT_LINE", Integer.toString(lineCounter),
                      fileName);

     // Get the detailed error info if Unix platform
     infoloc = getOracleError(line);

     // Format the error message in the English language
    msgeng = lang.entxt("DBNAME_QUALIFIED", dbDisplayName) + lang.entxt("CAUSE", msg)
                       + lang.entxt("REASON", line)               +
                       lang.entxt("ACTION", lang.entxt("MANUAL"))    +
                       lang.entxt("DETAIL_INFO", infoloc);

     // Format the error message in the current locale language
     msg  = lang.txt("AT_LINE", Integer.toString(lineCounter),
                                 fileName);

     msgloc = lang.txt("DBNAME_QUALIFIED", dbDisplayName) + lang.txt("CAUSE", msg)                   +
                       lang.txt("REASON", line)               +
                       lang.txt("ACTION", lang.txt("MANUAL"))    +
                       lang.txt("DETAIL_INFO", infoloc);

     logger.error(msgeng, msgloc);

     if (backBone != null)
     {
       backBone.updateProgressStatusError(msg, line, lang.txt("MANUAL"),
                                                     infoloc, executionError, errorMessage);
     }

    // Check to see if this line of text has an "unrecoverable"
    // (stop the script processing) error

    isOkay = isLineOkay(line, gptnStopError, gptnIgnoreError);

    if (! isOkay) return this.COM_ERROR;

    // Check to see if this line of text has a fatal error

    isOkay = isLineOkay(line, gptnFatalError, gptnIgnoreError);

    if (! isOkay) return this.FATAL_ERROR;

    // The error must have been a regular error (not warning, fatal, or
    // unrecoverable error)

    return this.ERROR;
  }  // checkForErrors()

  //--------------------------------------------------------------------------
  // isLineOkay
  //--------------------------------------------------------------------------

  private boolean isLineOkay(String line, Pattern ptnError,
                             Pattern ptnIgnoreError)
  {
    boolean isOkay = true;

    Matcher error = ptnError.matcher(line);

    if (error.find())
    {
      Matcher ignoreError = ptnIgnoreError.matcher(line);

      if (! ignoreError.find()) isOkay = false;
    }

    return isOkay;
  }  // isLineOkay()
}
