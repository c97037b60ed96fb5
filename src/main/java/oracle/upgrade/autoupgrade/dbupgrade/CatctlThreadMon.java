package oracle.upgrade.autoupgrade.dbupgrade;

import static oracle.upgrade.autoupgrade.utils.schema.Constants.MAX_UPG_SLEEP;
import static oracle.upgrade.autoupgrade.utils.schema.Constants.MINUTE_IN_MILLI_SEC;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Monitors the upgrade of a database or container and reports its progress.
 *
 *   1. Waits for the Autoupgrade.Log file to exist.
 *   2. Checks Registry$upg_resume table for phase# changes.
 *   3. Check session table for any sql statments execution.
 *   4. Stops when the catctl abort file appears.
 *   5. Updates the job progress with progress messages.
 */
public final class CatctlThreadMon extends BackBone
{
  private final Language lang = Language.getInstance();
  private final Settings settings     = Settings.getInstance();

  private volatile boolean execute = true;
  private volatile int completionStatus = 0;

  private final String                    dbName;                      // DB Name
  private final String                    dbNamDsp;                    // DB Name display
  private final File                      autoUpgradeLogFile;          // AutoUpgrade.log file
  private final String                    logDir;                      // Main logging directory
  private final String                    statusDir;                   // status Directory
  private final String                    tmpDir;                      // Temp directory
  private final String                    upgDir;                      // Upgrade Directory
  private final String                    catctlAbortFile;             // CATCTL ABORT FILE
  private final String                    targetHome;                  // TARGEThOME
  private final String                    sid;                         // System id
  private final File                      resumeFile;                  // resume  file touched on progress
  private final CatctlThreadMonitor       catctlThreadMonitor;
  private final boolean                   isCdb;
  private final SimpleDateFormat          formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private final String                    phaseDate;
  private final String                    phaseQuery;

  private static final double             ALL_DONE = 1.0;

  private final String                    UPGRADE_RUNNING               = lang.txt("UPGRADE_RUNNING");
  private final String                    STARTMSG                     = lang.entxt("START");
  private final String                    STOPMSG                      = lang.entxt("STOP");
  private final String                    BEGINMSG                     = lang.entxt("BEGIN");
  private final String                    ENDMSG                       = lang.entxt("END");
  private final String                    QUERYRESUMEPHASE             = "SELECT TRIM(DECODE(MIN(PHASENO),null,-1,MIN(PHASENO)))"
                                                                        + " FROM sys.registry$upg_resume WHERE "
                                                                        + "(errorcnt>0 AND version=(select version from v$instance))"
                                                                        + " OR (version=(select version from sys.v$instance) AND "
                                                                        + "(starttime=endtime) AND errorcnt=-1);";

  private static final String             QUERYRESUMECOMPLETED          = "SELECT TRIM(DECODE(MAX(PHASENO),null,-1,MAX(PHASENO)))"
                                                                        + " FROM sys.registry$upg_resume WHERE (errorcnt=0 AND "
                                                                        + "version=(select version from sys.v$instance))"
                                                                        + " OR (version=(select version from sys.v$instance) AND "
                                                                        + "(starttime=endtime) and errorcnt=0);";

  private static final String             QUERYCURRENTPHASE             = "SELECT TRIM(DECODE(MAX(phaseno),null,0,MAX(phaseno))) FROM "
                                                                        + "sys.registry$upg_resume WHERE version=(select version from "
                                                                        + "sys.v$instance) AND STARTTIME > ";
  private long                            prevPhase = (long)0;
  private long                            currentPhase =(long)0;
  private String                          autoUpgradeLog;
  private long                            durationTimer = (long)180;
  private long                            wakeUpTimer = (long)3;
  private ArrayList<String>               sqlCommands = null;
  private ArrayList<Boolean>              progressAry = null;
  private ExecuteSql                      executeSql = null;
  private Database                        database = null;
  private final UpgradeConfig              upgCfg;
  private final UpgLogger                  logger;
  private final String                    containerName;
  private final long                      maxNoOfPhases;
  private final Date                      todaysDate;

  private TableBuilder<UpgradePercentage>                 tableBuilder;
  private List<UpgradePercentage>                         upgradePercentages;
  private ConcurrentHashMap<String, List<UpgradePercentage>>   percentagesTable;

  /**
   * Creates the monitor for the upgrade of a database or container.
   *
   */
  CatctlThreadMon(UpgradeConfig upgCfg,  String catctlLogFile, File resumeFile,
                  UpgLogger logger, String containerName, Utilities utilities,
                  long maxNoOfPhases, Date todaysDate, TableBuilder<UpgradePercentage> tableBuilder,
                  List<UpgradePercentage> upgradePercentages, ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable,
                  int jobId)
  {

    setJobId(jobId);

    this.upgCfg         = upgCfg;
    this.logger         = logger;
    this.targetHome     = upgCfg.getTargetHome();
    this.sid            = upgCfg.getSID();
    this.isCdb          = upgCfg.isCdb();
    this.logDir         = upgCfg.getLogDir();
    this.statusDir      = upgCfg.path(Directories.STATUS_DIR.name());

    this.dbName         = upgCfg.getDbName().toLowerCase();
    this.upgDir         = upgCfg.path(Directories.DBUPGRADE_DIR.name());
    this.tmpDir         = upgCfg.path(Directories.TEMP_DIR.name());
    this.containerName  = containerName;
    this.maxNoOfPhases  = maxNoOfPhases;
    this.todaysDate     = todaysDate;
    this.catctlAbortFile   = this.upgDir + Constants.FILE_SEP + "catctl_abort.txt";
    this.dbNamDsp          = (this.containerName != null) ? this.dbName + "-" + this.containerName.toLowerCase() : this.dbName;
    this.autoUpgradeLog    = this.upgDir + Constants.FILE_SEP + "autoupgrade" + catctlLogFile + ".log";
    this.autoUpgradeLogFile = new File(autoUpgradeLog);
    this.resumeFile     = resumeFile;
    this.tableBuilder   = tableBuilder;
    this.upgradePercentages = upgradePercentages;
    this.percentagesTable = percentagesTable;
    this.phaseDate      = formatter.format(this.todaysDate);
    this.phaseQuery     = "SELECT TRIM(DECODE(MAX(phaseno),null,0,MAX(phaseno))) FROM sys.registry$upg_resume WHERE version=(select version from "
                           + "sys.v$instance) AND STARTTIME > TO_TIMESTAMP('" + this.phaseDate + "'" + ", " + "'"
                           + "YYYY-MM-DD HH24:MI:SS" + "'" + ");";

    catctlThreadMonitor         = new CatctlThreadMonitor();
  }

  /*
   * Return the catctlThreadMonitor thread.
   */
  Thread getCatctlThreadMonitorId()
  {
    return catctlThreadMonitor;
  }

  /*
   * Stop the thread
   */
  void stopExecuting(int status)
  {
      this.execute = false;
      this.completionStatus = status;
  }

  /*
   * Thread CatctlThreadMonitor to perform monitoring of the upgrade
   */
  private final class CatctlThreadMonitor extends Thread
  {
    @Override
    public void run()
    {
      long totalTime = 0, currentPhase = 0;
      double completed = ALL_DONE;
      String result = "";
      String msgeng = "";
      String msgloc = "";

      logger.info(STARTMSG);

      Thread.currentThread().setName("monitor_" + dbNamDsp);

      // count how many running monitor threads
      synchronized(CatctlThreadMon.class)
      {
          String currentContextValue = getJobContext(ContextValues.catctl_monitor_threads).orElse("");
          addJobContext(ContextValues.catctl_monitor_threads,
                        String.format("%s%s", currentContextValue, Thread.currentThread().getId())+"@");
      }

      executeSql      = ExecuteSql.execFromTarget(logger, upgCfg);
      database        = Database.useTarget(logger, upgCfg, getJob().getStageName());
      sqlCommands     = new ArrayList<>();
      progressAry     = new ArrayList<>();

      doUpgradeMonitor();

      // Output 100%
      result = displayCompletionPercentage(ALL_DONE, true, "COMPLETION_PERCENTAGE", completionStatus);

      logger.info(STOPMSG);
    }

    /*
     * Sleep the thread upto the wakeupTimer.
     * This sleep retry the operation every sleepTimer period.
     * If the sleep period is interrupted. exit the loop immediately.
     *
     * returns actual sleep time.
     */
    private long sleepTime(long wakupTimer)
    {
      long currentWait    =   (long) 0;
      long sleepTimer     =   MAX_UPG_SLEEP;
      File file           =   new File(catctlAbortFile);

      while (currentWait < wakupTimer && execute)
      {
        try
        {
          Thread.sleep(sleepTimer);
          currentWait = currentWait + sleepTimer;

          if (file.exists())
          {
            stopExecuting(1);
          }
        }
        catch(InterruptedException e)
        {
          // if we get interrupted just exit the loop
          execute = false;
          Thread.currentThread().interrupt();
          break;
        }
      }

      return currentWait;
    }

    /*
     * Update the upgrade percentage complete. and phase # out of max phases.
     */
    private long  updatePhase(long prevPhase)
    {
      String result       = "";
      boolean isProgress  = false;
      NumberFormat percentFormat = NumberFormat.getPercentInstance();
      percentFormat.setMaximumFractionDigits(1);
      double completed;
      long currentPhase = getCurrentPhaseNo(prevPhase);;

      if(currentPhase != prevPhase)
      {
        isProgress = true;
      }
      if (currentPhase > maxNoOfPhases)
      {
        completed = 0.99;
      }
      else
      {
        completed = (double)currentPhase/(double)maxNoOfPhases;
      }

      result = displayCompletionPercentage(completed, isProgress, "COMPLETION_PERCENTAGE", 0);

      double remaining = (1.0 - completed);

      // Update the job progress
      updateProgressPercentage((containerName == null) ? upgCfg.getDbName() : containerName,
             (int)((completed * 100.0) + .5), lang.txt("PHASE_NO",currentPhase,Long.toString(maxNoOfPhases)));

      return currentPhase;
    }

    /*
     * Monitor the upgrade progress
     *
     *   1. Follows the phase progress until the duration timer expires.
     *   2. Then checks for a hung upgrade until monitoring is stopped.
     *
     * returns
     *    total time of sleep
     */
    private long doUpgradeMonitor()
    {
      long totalTime              =   (long) 0;   // total time in milliseconds
      long grandTotalTime         =   (long) 0;
      String msgloc               =   "";
      String msgeng               =   "";

      logger.info(BEGINMSG + lang.entxt("MONITOR_THREAD"));

      setDurationTimer();  // set the timer from the settings
      setWakeupTimer();    // set the wakeup timer from the settings

      logger.info(lang.entxt("UPGRADE_MONITOR_VALUES",
                            settings.sysParam(SysParameter.DB_UPGRADE_DURATION_TIMER),
                            settings.sysParam(SysParameter.DB_UPGRADE_WAKEUP_TIMER)
                             ));

      //-------------------------------------------------------
      // Start Monitoring checks
      //-------------------------------------------------------

      // 1.  Checks the phase progress every wakeupTimer
      //     until the duration timer expires.
      totalTime = upgradeProgress();
      grandTotalTime = totalTime;

      //-------------------------------------------------------
      // END Monitoring checks
      //-------------------------------------------------------

      // 2.  Check for hung.
      totalTime = upgradeHungProgress();
      grandTotalTime = grandTotalTime + totalTime;

      //-------------------------------------------------------
      logger.info(ENDMSG + lang.entxt("MONITOR_THREAD"));
      return grandTotalTime;
    }

    /*
     *   isUpgradeProgress
     *   1. Reads the current phase.
     *   2. If the phase changed, touches the resume file and sends a pulse.
     *
     *   returns true if the phase changed.
     */
    private boolean isUpgradeProgress()
    {
      boolean isProgress = false;


      prevPhase = currentPhase;
      currentPhase = updatePhase(prevPhase);

      if (prevPhase != currentPhase)
      {
        isProgress = true;
        try
        {
          resumeFile.createNewFile();
        }
        catch(IOException e)
        {
          logger.info(lang.entxt("CREATE_FILE_FAILED", resumeFile.toString(), e.getMessage()));
        }
        pulse();
      }

      return isProgress;
    }

    /*
     * upgradeProgress()
     *   1. While the log file exists and the DB is open, check the phase
     *      progress and sleep for the wakeup timer.
     *   2. Otherwise just sleep.
     *   3. Stops when the duration timer is exceeded.
     *
     */
    private long upgradeProgress()
    {
      long totalTimer             =   (long) 0;   // timer milliseconds
      long totalTime              =   (long) 0;   // total time in milliseconds
      String msgloc               =   "";
      String msgeng               =   "";
      boolean isProgress          =     false;

      while((totalTimer < durationTimer) && execute)
      {
        if (autoUpgradeLogFile.exists())
        {
          // Check if DB is open
          if (database.isDBOpened(containerName, false))
          {
            //DB is OPEN check if upgrade is progress
            isProgress = isUpgradeProgress();
            // Sleep
            totalTime = sleepTime(wakeUpTimer);

            totalTimer = totalTimer + totalTime;
          }
          else
          {
            //DB not opened just sleep
            sleepTime(MAX_UPG_SLEEP);
          }
        }
        else
        {
           // Autoupgrade log file not exists just sleep
           sleepTime(MAX_UPG_SLEEP);
        }
      }

      // Write out the Duration timer ended message.
      if (execute)
      {
        msgeng = lang.entxt("UPGRADE_DURATION_TIMER_EXCEEDED", dbNamDsp);
        msgloc = lang.txt("UPGRADE_DURATION_TIMER_EXCEEDED", dbNamDsp);
        logger.info(msgeng, msgloc);
        updateDetails(msgloc);
      }

      return totalTimer;
    }

    /*
     * upgradeHungProgress()
     *   1. Check if upgrade phases are progressing with isUpgradeProgress().
     *   2. If not, check the session table if the statements running have changed.
     *   3. Every 15 minutes write out whether the upgrade is progressing.
     *   4. Sleep.
     *
     * OUTPUT Messages
     *    Messages Generated
     *     1. Upgrade is progressing
     *     2. Upgrade is not progressing
     */
    private long upgradeHungProgress()
    {
      boolean isProgress            =   false;

      String prevCmdsInProgress     =   "0";
      String cmdsInProgress         =   "0";


      long totalTime                =   (long) 0;             // total time in milliseconds
      long totalTimer               =   (long) 0;             // timer milliseconds
      long grandTotalTime           =   (long) 0;
      long progressTimer            =   (long) 900*1000;      // Timer to wake up  = 15 minutes.

      sqlCommands.add("select (trim(sum(command))) from sys.v$session;");

      while(execute)
      {
        if (!database.isDBOpened(containerName, false))
        {
          /*      DB is not opened    */
          sleepTime(MAX_UPG_SLEEP); //Sleep
          continue;
        }
        else
        {
          /*      DB is opened   Check if upgrade is progressing.*/
          isProgress = isUpgradeProgress();
        }

        if (((!isProgress) && (database.isDBOpened(containerName, false))))
        {
          // Do following check only  upgrade is not progressing and database is open

          // 1.  Check if sessions are running
          prevCmdsInProgress = cmdsInProgress;

          cmdsInProgress = executeSql.doSqlCmds( sqlCommands, containerName, null, true);

          if (!cmdsInProgress.equals(prevCmdsInProgress))
          {
            // the running statements changed, so we are making progress
            isProgress = true;
            pulse();
          }

          displaySqlStatmentCount(prevCmdsInProgress, cmdsInProgress, isProgress);
        }

        progressAry.add(isProgress);

        if((totalTimer) > progressTimer)
        {
            checkProgress(progressAry, UPGRADE_RUNNING);
            totalTimer = 0;
            progressAry.clear();
        }

        // Sleep
        totalTime = sleepTime(wakeUpTimer);

        totalTimer = totalTimer + totalTime;
        grandTotalTime = grandTotalTime + totalTime;
      }

      return grandTotalTime;
    }

    // Method to display percentage

    private String displayCompletionPercentage (double completed, boolean isProgress, String msg, int status)
    {
      String result = "";
      NumberFormat percentFormat = NumberFormat.getPercentInstance();
      percentFormat.setMaximumFractionDigits(0);
      result = percentFormat.format(completed);
      String msgeng = "";
      String msgloc = "";
      String tableString = "";
      String conName = "";


      if(upgCfg.isCdb())
      {
        conName = containerName;
      }
      else
      {
        conName = dbName;
      }

      List<UpgradePercentage> dbsPercentage = percentagesTable.get(upgCfg.getDbName());

      // Loop to update the building percentage table
      for (UpgradePercentage upgradePercentage : dbsPercentage)
      {
        // Match the db+container name in the percentage table
        // With the db+container name processed in the thread
        if(upgradePercentage.getConName().equalsIgnoreCase(conName))
        {
          // Some error happen, display the failure at the table
          if (status != 0)
          {
            msgloc = lang.txt("UPGRADE_FAILED", dbNamDsp);
          }
          // Upgrade finished
          else if (result.equals("100%"))
          {
            msgloc = lang.txt("UPGRADE_SUCCESS", dbNamDsp);
          }
          else
          {
            // Display the percentage, message writted at the Log
            if(upgCfg.isCdb())
            {
              msgloc = lang.txt("UPGRADE_LSJ_MSG", result, conName);
              msgeng = lang.entxt("UPGRADE_LSJ_MSG", result, conName);
            }
            else
            {
              msgloc = lang.txt("UPGRADE_LSJ_MSG", result, "");
              msgeng = lang.entxt("UPGRADE_LSJ_MSG", result, "");
            }

            updateMessage(msgloc);
            logger.info(msgeng, msgloc);
            msgloc = lang.txt("UPGRADE_COMPLETED", result);
          }

          upgradePercentage.setPercentage(msgloc);
        }
      }

      // Build the percentage table
      tableString = tableString +  tableBuilder.createString(percentagesTable.get(upgCfg.getDbName()));

      msgeng = lang.entxt(msg, lang.entxt("UPGRADE_RUNNING"), result, dbNamDsp, "", tableString);
      msgloc = lang.txt(msg, lang.txt("UPGRADE_RUNNING"), result, dbNamDsp, "", tableString);

      updateDetails(msgloc.replaceAll("\n", "\n                 "));

      if(status == 0)
      {
        logger.info(msgeng);
      }

      return result;
    }

    // Method to log the count of running sql statements and update the progress
    private void displaySqlStatmentCount(String prevCmdsInProgress, String cmdsInProgress, boolean isProgress)
    {
      String msgeng = "";
      String msgloc = "";

      msgeng = lang.entxt("COMMANDS_IN_PROGRESS", prevCmdsInProgress, cmdsInProgress, dbNamDsp);
      msgeng = msgeng.replaceAll(Constants.NEW_LINE, "");
      msgloc = lang.txt("COMMANDS_IN_PROGRESS", prevCmdsInProgress, cmdsInProgress, dbNamDsp);
      msgloc = msgloc.replaceAll(Constants.NEW_LINE, "");

      logger.info(msgeng);

      if (isProgress)
      {
        updateDetails(msgloc);
      }

      updateProgressPercentage((containerName == null)?upgCfg.getDbName():containerName 
                               , 0, msgeng);
    }

    // Method to report whether the upgrade is progressing
    private void checkProgress(ArrayList<Boolean> progressAry, String msgName)
    {
      boolean isProgress = false;
      String msgeng = "";
      String msgloc = "";
      String msglocprogress = "";
      String msglocoperation = msgName;


      for (boolean temp : progressAry)
      {
        if (temp ==true)
        {
          isProgress = true;
          break;
        }
      }

      if (isProgress)
      {
        msgeng = lang.entxt("UPGRADE_IS_PROGRESSING", getJob().getStageName(), dbNamDsp);
        msgloc = lang.txt("UPGRADE_IS_PROGRESSING", getJob().getStageName(), dbNamDsp);
        logger.info(msgeng);
        pulse();
        updateDetails(msgloc);
        msglocprogress = lang.txt("YES");
      }
      else
      {
        msgeng = lang.entxt("UPGRADE_IS_NOT_PROGRESSING", getJob().getStageName(), dbNamDsp);
        msgloc = lang.txt("UPGRADE_IS_NOT_PROGRESSING", getJob().getStageName(), dbNamDsp);
        logger.info(msgeng);
        updateDetails(msgloc);
        msglocprogress = lang.txt("NO");
      }

      updateProgressPercentage((containerName == null)?upgCfg.getDbName():containerName
                               , 0, msgeng);
    }

    /*
     *  Set the timer for monitoring upgrade log from the settings.
     */
    private void setDurationTimer()
    {
      durationTimer =  Integer.parseInt(settings.sysParam(SysParameter.DB_UPGRADE_DURATION_TIMER));
      /* Convert the minutes into milliseconds*/
      durationTimer = durationTimer * MINUTE_IN_MILLI_SEC;
    }
    /*
     *  Set the wakeup timer from the settings.
     */
    private void setWakeupTimer()
    {
      wakeUpTimer =  Integer.parseInt(settings.sysParam(SysParameter.DB_UPGRADE_WAKEUP_TIMER));
      /* Convert the minutes into milliseconds*/
      wakeUpTimer = wakeUpTimer * MINUTE_IN_MILLI_SEC;
    }

    /*
     * getCurrentPhaseQuery(string sqlQuery)
     * run sqlQuery return the phaseNo.
     *
     */
    private long getCurrentPhaseQuery(String sqlQuery)
    {
      String currentPhaseNo     =   "";
      long returnPhaseNo        =   (long)0;
      List<String> currentPhase =   new ArrayList<String>();

      currentPhase.add(sqlQuery);

      currentPhaseNo =  executeSql.doSqlCmds(currentPhase, containerName, null, true);

      if (currentPhaseNo != null && !currentPhaseNo.isEmpty())
      {
        currentPhaseNo = currentPhaseNo.replaceAll(Constants.NEW_LINE, "");
      }

      try {
        returnPhaseNo = Long.parseLong(currentPhaseNo);
      } catch(NumberFormatException e) {
        returnPhaseNo = (long)0;
      }

      return returnPhaseNo;
    }


    /*
     * getCurrentPhaseNo(long prevPhase)
     * returns the current phase no.
     *
     *   1. Get the last phase no started after the monitor date/time.
     *   2. If phase no is zero check resume errors; if found phase no is the resume error.
     *   3. If there is no error check for completed phases;
     *       if found the upgrade has completed and phase no is the max phase.
     *   4. Otherwise phase no is zero.
     */
    private long getCurrentPhaseNo(long prevPhase)
    {
      String currentPhaseNo     =   "";
      long returnPhaseNo        =   prevPhase;

      // Get the current phase for today date to see if the resume
      // has reset
      returnPhaseNo = getCurrentPhaseQuery(phaseQuery);
      if (returnPhaseNo == (long)0)
      {
        // Phase no returned was zero so check for errors
        returnPhaseNo = getCurrentPhaseQuery(QUERYRESUMEPHASE);
        if (returnPhaseNo == -1)
        {
          // No error if set to -1
          // the upgrade may have completed
          returnPhaseNo = getCurrentPhaseQuery(QUERYRESUMECOMPLETED);
          if (returnPhaseNo != -1)
          {
            // Completed phases found, use the max phase
            returnPhaseNo = maxNoOfPhases;
          }
        }

        if (returnPhaseNo == -1)
        {
          // still no phase number
          returnPhaseNo = (long) 0;
        }

      }
      // return the phase #
      return returnPhaseNo;
    }
  }
}
