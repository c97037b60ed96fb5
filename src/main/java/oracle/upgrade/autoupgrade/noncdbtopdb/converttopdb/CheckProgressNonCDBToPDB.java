/*
 * Tracks how far the non-CDB to PDB conversion has got by reading its log file again on each run.
 * Each run() first checks whether the log has grown; if it has, it resets the utlrp monitor and
 * sends a pulse. It then collects the known SQL_SHIPPED_FILE script paths in log order and turns
 * their count into a percentage, held at 99 until a "Disconnected from Oracle" line marks the end.
 * While utlrp is the latest script, the message also carries the invalid object count from
 * UtlrpProgressMonitor. lastSize, lastProgress, lastMessage and the finished flag carry over
 * between runs, so the same instance has to be reused for progress to stay consistent.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.UtlrpProgressMonitor;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * This class checks the progress of SQL_SHIPPED_FILEs
 * We make up our SQL file info from the pieces
 * exposed by the log file.  If there are changes
 * in that file then we need to update here.
 */
public class CheckProgressNonCDBToPDB extends BackBone implements Runnable
{

    private final Language lang                      = Language.getInstance();
    /**
     * Starts at -1 so the first size check always counts as growth, even when the log is still
     * empty and has length 0.
     */
    private       long     lastSize                  = -1;
    /**
     * Starts at -1 so the first computed percentage (0 or more) is accepted; after that,
     * calculateProgress only lets it rise.
     */
    private       int      lastProgress              = -1;
    private       String   lastMessage               = "";
    private final UtlrpProgressMonitor utlrpMonitor;
    private final UpgLogger  logger;
    private final Path nonCdbLog;
    /**
     * Set by findScriptsRun when the end marker is seen, and never cleared.
     */
    private       boolean noncdb2pdbFinished  = false;
    private final String targetPdbName;

    private static final Pattern newScript             = Pattern.compile("SQL_SHIPPED_FILE:\\s*(.*)\\s*$");
    private static final Pattern endOfScript           = Pattern.compile("Disconnected from Oracle.*$");
    private static final String        utlrp           = "rdbms/admin/utlrp.sql";
    /**
     * Only shipped files that match one of these paths exactly count toward progress, and a path
     * that shows up several times is counted each time.
     */
    private static final List<String>  scripts         = Arrays.asList("rdbms/admin/loc_to_common0.sql",
                                                                       "rdbms/admin/loc_to_common1.sql",
                                                                       "rdbms/admin/loc_to_common2.sql",
                                                                       "rdbms/admin/loc_to_common3.sql",
                                                                       "rdbms/admin/loc_to_common3_nor.sql",
                                                                       "rdbms/admin/loc_to_common4.sql",
                                                                       "rdbms/admin/reenable_indexes.sql",
                                                                       "rdbms/admin/utlip.sql",
                                                                       "rdbms/admin/dbmsstdx.sql",
                                                                       utlrp);
    /**
     * The number of recognized script lines a full run is expected to log; unitaryProgress spreads
     * 100% over this many steps.
     */
    private static final int           expectedScriptReferences = 14;

    /**
     * Each recognized script line adds about 7.14%, so 7 lines give roughly 50% and 14 give
     * roughly 100% before the cap of 99 is applied.
     */
    private static final float unitaryProgress = 7.142857F; // 100% spread over the expected script references

    CheckProgressNonCDBToPDB(ExecuteSql sql, UpgLogger logger, int job, Path nonCdbLog, String targetPdbName)
    {
        setJobId(job);
        this.utlrpMonitor = new UtlrpProgressMonitor(sql,targetPdbName,logger);
        this.logger = logger;
        this.nonCdbLog = nonCdbLog;
        this.targetPdbName = targetPdbName;
    }

    @Override
    public void run()
    {
        // The size check runs first, so a growing log resets the utlrp monitor before
        // reviewScriptsRun reads the invalid object count.
        checkFileSize();
        reviewScriptsRun();
    }

    private void reviewScriptsRun()
    {
        List<String> scriptsRunSoFar = findScriptsRun();
        // This is tested after findScriptsRun because that call is what sets the flag; the 100%
        // message is sent on every run without the lastMessage check.
        if (noncdb2pdbFinished)
        {
            updateMessage(lang.txt("EXECUTING_NCDB_MSG","100"));
            return;
        }
        if (scriptsRunSoFar.size()==0)
        {
            logger.info(lang.entxt("NCTB_M1"));
            return;
        }
        // The last recognized script in log order is taken to be the one currently running.
        String currentScript = scriptsRunSoFar.get(scriptsRunSoFar.size()-1);
        int progress = Math.min(calculateProgress(scriptsRunSoFar),99); // capping at 99% until noncdb_to_pdb.sql is finished
        String message;
        if (currentScript.compareTo(utlrp)==0)
        {
            long invalidObjects = updateProgressWithUTLPRP();
            // Long.MAX_VALUE is taken as the monitor's sign that no object count could be read.
            if (invalidObjects == Long.MAX_VALUE)
            {
                // There was a problem getting the information from the database,
                // the PDB name is shown instead of the invalid object count.
                message = lang.txt("NCTB_M2",progress,targetPdbName);
            }
            else
                message = lang.txt("NCTB_M2",progress,invalidObjects);
        }
        else
        {
            message = lang.txt("EXECUTING_NCDB_MSG",progress);
        }
        // Only a changed message is passed to updateMessage, so repeated polls with no progress
        // send nothing.
        if (lastMessage.compareTo(message)!=0)
        {
            lastMessage = message;
            updateMessage(message);
        }
    }

    private long updateProgressWithUTLPRP()
    {
        logger.info(lang.entxt("UPM_MSG1",targetPdbName));
        // A pulse is sent only when the monitor reports progress, but the last count is returned
        // either way.
        if (utlrpMonitor.hasProgess())
        {
            pulse();
            logger.info(lang.entxt("NONCDB_SCRIPT_INVALID_OBJECT_CHANGE",utlrpMonitor.getLastObjCount()));
        }
        return utlrpMonitor.getLastObjCount();
    }

    private int calculateProgress(List<String>scriptsRunSoFar)
    {
        // Progress never goes down: if the new value is lower, for example because fewer lines
        // matched, the previous peak is returned.
        int progress = (int) Math.floor(unitaryProgress * scriptsRunSoFar.size());
        if (progress > lastProgress)
            lastProgress = progress;
        return lastProgress;
    }

    private List<String> findScriptsRun()
    {
        try
        {
            // The whole log is read again on every call, so the cost grows with the size of the
            // log.
            List<String> lines = Files.readAllLines(nonCdbLog);
            List<String> scriptsRunSoFar = new LinkedList<>();
            for (String line: lines)
            {
                Matcher newScriptMatcher = newScript.matcher(line);
                Matcher endOfScriptMatcher = endOfScript.matcher(line);
                // A line is checked for the end marker only when it is not a shipped-file line.
                if (newScriptMatcher.find())
                {
                    String script = newScriptMatcher.group(1);
                    for (String s: scripts)
                    {
                        if (script.compareTo(s)==0)
                        {
                            scriptsRunSoFar.add(script);
                            break;
                        }
                    }
                }
                else
                {
                    if (endOfScriptMatcher.find())
                        noncdb2pdbFinished = true;
                }
            }
            return scriptsRunSoFar;
        } catch (Exception e) {
            logger.info(e.getMessage());
            return new ArrayList<>();
        }
    }

    private void checkFileSize()
    {
        long currentSize = nonCdbLog.toFile().length();
        // Only growth counts as activity; a log of the same size causes no pulse and no reset.
        if (currentSize > lastSize)
        {
            lastSize = currentSize;
            utlrpMonitor.reset();
            pulse();
            logger.info(lang.entxt("NONCDB_SCRIPT_SIZE_CHANGE"));
        }
    }


}
