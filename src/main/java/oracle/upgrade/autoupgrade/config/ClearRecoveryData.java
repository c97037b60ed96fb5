/*
 * Clears saved recovery state. With no job list it deletes the state file. Otherwise it reads the
 * latest saved job map through a KaiserWriter, resets each named job to the SETUP stage, merges
 * the map into the in-memory jobs table and saves that table back. clearData is the only public
 * method. Its private steps depend on order: removeJobs needs the map from getRawObject, and
 * writeStateFile reuses the kaiser created in clearData. Every read, decode or write failure is
 * logged, printed to standard error and rethrown as a ConfigurationError.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.utils.collector.state.KaiserWriter;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * ClearRecoveryData class
 * 1. Delete the state file when no jobs are given
 * 2. Reset the context of the given job(s) and write the map back to the state file
 */
public final class ClearRecoveryData {
    
    private final Language lang = Language.getInstance();
    /**
     * In-memory job map that receives the recovered jobs and is what gets serialized back to the
     * state file.
     */
    private final Map<Integer, Job> jobsTable;
    private final UpgLogger logger;
    private final SettingsGear gear;
    private final File stateFile;
    /**
     * Job numbers as strings; each must parse as an int in removeJobs.
     */
    private final List<String> jobsToRemove;
    /**
     * Created only when specific jobs are named; it stays null on the delete path.
     */
    private KaiserWriter kaiser;

    public ClearRecoveryData(final Map<Integer, Job> jobsTable, final SettingsGear gear) {
        this.jobsTable = jobsTable;
        this.gear = gear;
        this.stateFile = new File(gear.getStateFile());
        this.jobsToRemove = gear.getRemoveJobs();
        logger = gear.getLogger();
    }

    public void clearData() {
        logger.info(lang.entxt("SK_NO_CONTEXT_NOTICE"));
        // A missing path or a directory means there is nothing to clear, so only a notice is
        // logged and nothing is deleted or written.
        if (!stateFile.exists() || !stateFile.isFile()) {
            logger.infoBoth("CTX_7");
            return;
        }
        if (!gear.isRemoveJobs()) { // No jobs option passed, delete the state file
            deleteStateFile();
            return;
        }
        else { // Selected jobs to drop passed, drop them 
            kaiser = KaiserWriter.newRecoveryInstance(stateFile.getAbsolutePath());
            final Object rawObject = getRawObject();
            // No saved data: the jobs table and the file are both left untouched.
            if (rawObject==null) {
                return; // Nothing recovered, we don't do anything
            }
            removeJobs(rawObject);
            writeStateFile();
        }
        
    }

    private void deleteStateFile() {
        try {
            logger.infoBoth("CTX_15");
            Files.deleteIfExists(Paths.get(gear.getStateFile()));
        } 
        catch (IOException e) {
            logger.errorBoth("SK_9", e, gear.getStateFile());
            StdUtil.errPrintln(lang.txt("SK_9", gear.getStateFile()));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }        
    }

    private Object getRawObject() {
        try {
            logger.info(lang.entxt("CTX_17", stateFile.getAbsoluteFile()));
            final int lastWrite = kaiser.getLastWrite();
            // The buffer is read at the position reported by getLastWrite; a null buffer means
            // nothing was persisted and is not treated as an error.
            final byte[] buffer = kaiser.readData(lastWrite);
            if (buffer == null) {
                logger.infoBoth("CTX_14", stateFile.getAbsoluteFile());
                return null; // No Jobs persisted
            }
            logger.info(lang.entxt("SK_10"));
            final Object rawObj = ObjectSerializer.deserialize(buffer);
            // A null decode is logged as an error but still returned, so clearData stops without
            // writing.
            if (rawObj == null) {
                logger.errorBoth("SK_5", stateFile.getAbsoluteFile());
            }
            return rawObj;
        } catch (IOException e) {
            logger.errorBoth("SK_UNEXPECT_IO", e);
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        } catch (ClassNotFoundException c) {
            logger.errorBoth("SK_UNEXPECT_IO", c);
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }
    }
    
    private void removeJobs(final Object rawObject) {
        String jobsNotFound = "";
        logger.info(lang.entxt("SK_11"));
        try {
            // Unchecked cast: if the decoded object is not a map of Integer to Job, the
            // ClassCastException is caught below and reported as SK_6.
            final ConcurrentHashMap<Integer,Job> map = (ConcurrentHashMap<Integer,Job>)rawObject;
            for(final String jobNo : jobsToRemove) {
                // A non-numeric job number throws NumberFormatException, which is also caught
                // below and becomes a ConfigurationError.
                final int jobIntNo=Integer.parseInt(jobNo);
                boolean isJobNotFound = true;
                // Every entry is scanned, so all entries carrying this job id are reset, not just
                // the first match.
                for (Map.Entry<Integer,Job> entry : map.entrySet()) {
                    final Job job = entry.getValue();
                    if (job.getJobId() == jobIntNo) {
                        logger.infoBoth("CTX_16", jobNo);
                        final Integer key = entry.getKey();
                        job.setStage(Stage.SETUP);
                        job.setOperation(Operation.PREPARING);
                        job.setMessage(lang.txt("JS_7"));
                        logger.infoBoth("RESETTING_JOB_CONTEXT", jobNo);
                        job.resetJobContext();
                        // reinsert in map
                        map.replace(key, job);
                        isJobNotFound = false;
                    }
                }
                // Unmatched ids are collected with a trailing space: for jobs 100 and 105 where
                // only 100 exists, 100 is reset and jobsNotFound ends as "105 ".
                if (isJobNotFound) {
                    jobsNotFound += jobNo + " ";
                }
            }
            if (!map.isEmpty()) {
                // putAll lets recovered entries overwrite any entry with the same key already in
                // jobsTable.
                jobsTable.putAll(map);
            }
        } catch (Exception e) {
            logger.errorBoth("SK_6", 
                        stateFile.getAbsoluteFile(), e);
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }
        // Thrown after the merge, so unknown ids leave jobsTable already updated, but clearData
        // never reaches writeStateFile and the file stays as it was.
        if (!jobsNotFound.equals("")) {
            logger.errorBoth("CTX_18", jobsNotFound);
            throw new ConfigurationError(lang.txt("CTX_18", jobsNotFound));
        }
    }

    private void writeStateFile() {
        byte[] buffer = null;
        try {
            logger.info(lang.entxt("SK_13"));
            // The whole jobsTable is serialized, including any jobs it held before the merge, not
            // only the map read from the file.
            buffer = ObjectSerializer.serialize(jobsTable);
        } catch (IOException e) {
            logger.errorBoth(lang.entxt("SK_1", 
                    stateFile.getAbsoluteFile()), e
                    );
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }
        try {
            logger.info(lang.entxt("SK_12", stateFile.getAbsoluteFile()));
            // Saved through the same kaiser that read the data, so it targets the same state file
            // path.
            kaiser.saveData(buffer);
        } catch (IOException e) {
            logger.errorBoth("SK_2", 
                    stateFile.getAbsoluteFile(), e);
            StdUtil.errPrintln(lang.txt("SK_UNEXPECT_IO"));   
            throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
        }
    }

}
