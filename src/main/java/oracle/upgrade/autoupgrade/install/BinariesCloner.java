package oracle.upgrade.autoupgrade.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Clones Oracle binaries into a target Oracle home using clone.pl.
 */
public class BinariesCloner
{
  private final Language lang = Language.getInstance();
  private final Settings settings = Settings.getInstance();

  private final String targetOracleHome;
  private final String oracleBase;
  private final String installLogs;
  private final UpgLogger logger;

  /**
   * Constructor where we initialize all the parameters used in the other methods!
   *
   * @param targetOracleHome path of the target Oracle home
   * @param oracleBase path of the oracle base
   * @param goldImage path of the gold image
   * @param logger logger
   */
  public BinariesCloner(String targetOracleHome, String oracleBase, String goldImage, UpgLogger logger)
  {
    this.logger = logger;
    //gold image name without extension
    String fName = new File(goldImage).getName();
    fName = fName.substring(0, fName.lastIndexOf("."));

    this.targetOracleHome = targetOracleHome;
    this.oracleBase = oracleBase;
    this.installLogs = settings.getAutoUpgLogs() + File.separator + "cfgtoollogs" + File.separator + "upgrade" + File.separator + "auto" + File.separator + "installsClone" + fName + ".log";
  }

  /**
   * Run the clone with the parameters provided in the
   * constructor!
   * @return true if it install succeeded!
   * @throws IOException         when run command's error stream output cannot be displayed
   * @throws InterruptedException throw whenever anything is interrupted by a user or other action.
   */
  public boolean runCloner() throws IOException, InterruptedException
  {
    logger.info(lang.entxt("START"));
    // Assemble the command we need
    List<String> cmd = assembleCommand();
    // Show where is the log output from the installer.
    StdUtil.println(lang.txt("BC_LOGS_LOCATION", installLogs));
    logger.info(lang.entxt("BC_LOGS_LOCATION", installLogs), lang.txt("BC_LOGS_LOCATION", installLogs));
    // Execute the clone command
    executeCommand(cmd, installLogs);
    logger.info(lang.entxt("END"));
    return reviewProcessOutput(installLogs);
  }

  /**
   * Read/review the process output from clone
   *
   * @param installLogs path of install logs to get some information to be printed
   * @return boolean indicating the result of the command.
   * @throws IOException occurs when any conditions force reading operation to fail
   */
  private boolean reviewProcessOutput(String installLogs) throws IOException
  {
    logger.info(lang.entxt("START"));
    Pattern allDone = Pattern.compile("^\\.+\\s+(\\d+)%\\s+Done\\.", Pattern.CASE_INSENSITIVE);
    String sCurrentLine;
    try (BufferedReader br = new BufferedReader(new FileReader(installLogs)))
    {
      while ((sCurrentLine = br.readLine()) != null)
      {
        Matcher matcher = allDone.matcher(sCurrentLine);
        if (matcher.find() && matcher.group(1).equals("100"))
        {
          return true;
        }
      }
    }
    logger.info(lang.entxt("END"));
    return false;
  }

  /**
   * The command to be executed during the clone process. Redirect the output to the logfile passed as a parameter.
   *
   * @param cmd         command to be executed in the OS
   * @param installLogs path of install logs to get some information to be printed
   * @throws IOException          when run command's error stream output cannot be displayed
   * @throws InterruptedException throw whenever anything is interrupted by a user or other action.
   */
  private void executeCommand(List<String> cmd, String installLogs) throws IOException, InterruptedException
  {
    logger.info(lang.entxt("START"));
    String tmp = cmd.toString().replaceAll("[\\[,\\]]", "");
    logger.info(lang.entxt("RUNNING_CMD", tmp));
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.redirectErrorStream(true);
    Process process = pb.start();
    InputStream stdout = process.getInputStream();
    BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
    LocalDateTime currentTime = LocalDateTime.now();
    BufferedWriter writer = Files.newBufferedWriter(Paths.get(installLogs));
    writer.write("Clone: " + currentTime + " " + targetOracleHome
            + System.getProperty("line.separator"));
    String line;
    while ((line = br.readLine()) != null)
    {
      writer.write(line + System.getProperty("line.separator"));
    }
    process.waitFor();
    process.destroy();
    writer.close();
    logger.info(lang.entxt("END"));
  }

  /**
   * Based on the operative system we need to prepare the command
   *
   * @return the command ready to be executed
   */
  private List<String> assembleCommand()
  {
    String perl = targetOracleHome + File.separator + "perl" +
            File.separator + "bin" + File.separator + "perl";
    String clone = targetOracleHome + File.separator + "clone" +
            File.separator + "bin" + File.separator + "clone.pl";
    String oracleBasePart = "ORACLE_BASE=" + oracleBase;
    String oracleHomePart = "ORACLE_HOME=" + targetOracleHome;
    String osdbaGrp = "OSDBA_GROUP=dba";
    String osOper = "OSOPER_GROUP=dba";
    String defaultOH = "-defaultHomeName";
    String nowait = "-nowait";
    List<String> cmd = Arrays.asList(perl, clone, oracleBasePart, oracleHomePart, osdbaGrp, osOper, defaultOH);
    if (Constants.IS_WINDOWS)
    {
      cmd = Arrays.asList(Constants.WINDOWS_CMD_PTH, "/C", perl, clone, oracleBasePart, oracleHomePart, osdbaGrp, osOper, defaultOH, nowait);
    }
    return cmd;
  }
}
