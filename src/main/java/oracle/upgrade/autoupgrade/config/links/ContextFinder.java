/*
 * Decides whether this run resumes earlier work and restores its state. It can first wipe stored
 * recovery data, then reload the jobs table from the state file into the map given to the
 * constructor. When jobs come back, it reads the saved settings, requires the user and internal
 * configuration files and the deploy mode to match that saved run, and installs those settings as
 * the global instance. Reading the state file goes through KaiserWriter, stepping back through
 * older redundant copies until one yields a non-empty map. Read and match failures become
 * ConfigurationError, a cleanup-only run stops with BootStopRequest, and otherwise control passes
 * to nextLink.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ClearRecoveryData;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.collector.state.KaiserWriter;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;

/**
 * Identify if I should continue from a previous unfinished run.
 *
 */
public final class ContextFinder extends CLILink {

  private final Language lang = Language.getInstance();

  /**
   * Caller-owned map that recoverData fills with putAll; its size after recovery decides whether
   * the saved settings replace the current ones.
   */
  private final Map<Integer, Job> jobsTable;

  /**
   * Assigned at the start of process; findPreviousJobs and recoverData use it, so they only work
   * after process has begun.
   */
  private UpgLogger logger = null;

  public ContextFinder(Map<Integer, Job> jobsTable) {
    this.jobsTable = jobsTable;
  }

  @Override
  public void process(SettingsGear cnf) {
    logger = cnf.getLogger();
    logger.debug(getClass().getName());

    // Recovery data is removed first. With no deploy mode the run was only a cleanup, so it stops
    // after printing SK_CLEAN_MSG3 (jobs removed) or SK_CLEAN_MSG1; with a deploy mode it prints
    // SK_CLEAN_MSG3 or SK_CLEAN_MSG2 and carries on.
    if (cnf.isDisableRecovery()) {
      removeRecoveryData(cnf);
      if (cnf.getDeployMode() == null) {

        if (cnf.isRemoveJobs()) {
          StdUtil.println(lang.txt("SK_CLEAN_MSG3"));
          logger.infoBoth("SK_CLEAN_MSG3");
        } else {
          StdUtil.println(lang.txt("SK_CLEAN_MSG1"));
          logger.infoBoth("SK_CLEAN_MSG1");
        }
        throw new BootStopRequest();
      }

      // If processing continues, it means that we are dealing with a deploy/upgrade
      // job whose stale recovery data has been removed.

      if (cnf.isRemoveJobs()) {
        StdUtil.println(lang.txt("SK_CLEAN_MSG3"));
        logger.infoBoth("SK_CLEAN_MSG3");
      } else {
        StdUtil.println(lang.txt("SK_CLEAN_MSG2"));
        logger.infoBoth("SK_CLEAN_MSG2");
      }
    }

    // A state file that can't be read or holds the wrong type is logged as a warning and then
    // turned into a ConfigurationError, so no run starts on half-loaded jobs.
    try {
      findPreviousJobs(cnf);
    } catch (IOException | ClassCastException e) {
      logger.warn(lang.entxt("SK_EXCEP_RECOV_FROM_FILE"), e, lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
      throw new ConfigurationError(lang.txt("SK_EXCEP_RECOV_FROM_FILE"));
    }
    // The checksum is computed and stored on cnf on every run, even when no jobs were recovered,
    // so the value is there for the comparison below and for later links.
    String currentConfigFileCheckSum = Utilities.configFileChecksum(cnf.getUserConfigFile());
    logger.info(lang.entxt("CTX_11", cnf.getUserConfigFile(), currentConfigFileCheckSum));
    cnf.setUserConfigChecksum(currentConfigFileCheckSum);

    // A non-empty table means an earlier run left jobs, so the settings saved by that run are
    // loaded and checked against the current inputs.
    if (jobsTable.size() > 0) {
      logger.info(lang.entxt("CTX_1", jobsTable.size()));
      // Warning: when restoring the original settings, we will overwrite this value to false
      cnf.setFirstExecution(false);
      Settings settings;
      try {
        String path = cnf.getConfigFilesBase() + File.separator + Parameters.SETTINGS.val();
        logger.info(lang.entxt("CTX_2", path));
        settings = (Settings) ObjectSerializer.deserialize(path, logger);
        settings.setLogger(logger);
        settings.setFirstExecution(false);
        logger.info(lang.entxt("CTX_3", path));

        logger.info(lang.entxt("CTX_10", currentConfigFileCheckSum, settings.getUserConfigChecksum()));

        // A resume is refused if the user configuration file changed since the saved run, because
        // the recovered jobs were built from the old contents.
        if (!currentConfigFileCheckSum.equals(settings.getUserConfigChecksum())) {
          logger.error(lang.entxt("CTX_8", cnf.getUserConfigFile()), lang.txt("CTX_8", cnf.getUserConfigFile()));
          throw new ConfigurationError(lang.entxt("CTX_8", cnf.getUserConfigFile()));
        }

        // "default" is what GlobalConstants stores when no settings option was given; only a real
        // internal settings file is checksummed and compared.
        if (!cnf.getInternalConfigFile().equals("default")) {
          String currentInternalConfigFileChecksum = Utilities.configFileChecksum(cnf.getInternalConfigFile());
          if (!currentInternalConfigFileChecksum.equals(settings.getInternalConfigChecksum())) {
            logger.error(lang.entxt("CTX_9", cnf.getInternalConfigFile()),
                lang.txt("CTX_9", cnf.getInternalConfigFile()));
            throw new ConfigurationError(lang.entxt("CTX_9", cnf.getInternalConfigFile()));
          }
        }

        DeployMode specifiedMode = cnf.getDeployMode();
        DeployMode previousMode = settings.getDepMode();
        // A saved fast-deploy run is treated as UPGRADE. Saved DEPLOY with fast deploy plus
        // current UPGRADE passes; saved DEPLOY with fast deploy plus current DEPLOY fails with
        // CTX_13, because previousMode is now UPGRADE.
        if (previousMode == DeployMode.DEPLOY && settings.useFastDeploy()) {
          previousMode = DeployMode.UPGRADE;
        }
        // On a mismatch, CTX_12 is reported when the saved run was a plain deploy and CTX_13 in
        // every other case.
        if (previousMode != specifiedMode) {
          if (previousMode == DeployMode.DEPLOY) {
            logger.error(lang.entxt("CTX_12", cnf.getUserConfigFile()), lang.txt("CTX_12", cnf.getUserConfigFile()));
            throw new ConfigurationError(lang.entxt("CTX_12", cnf.getUserConfigFile()));
          } else {
            logger.error(lang.entxt("CTX_13", cnf.getUserConfigFile()), lang.txt("CTX_13", cnf.getUserConfigFile()));
            throw new ConfigurationError(lang.entxt("CTX_13", cnf.getUserConfigFile()));
          }
        }

      } catch (IOException | ClassCastException e) {
        logger.error(lang.entxt("CTX_4", e.getMessage()), e);
        throw new ConfigurationError(lang.txt("CTX_4", e.getMessage()));
      }
      // The console flag and restore list come from the current command line and not the saved
      // object; only then does the saved settings object become the global instance.
      settings.setConsole(cnf.isConsole());
      settings.setRestoreJobs(cnf.getSystemRestores());
      Settings.setInstance(settings);
    }
    nextLink(cnf);
  }

  private void removeRecoveryData(SettingsGear cnf) {

    ClearRecoveryData clearRecoveryData = new ClearRecoveryData(jobsTable, cnf);
    clearRecoveryData.clearData();
  }

  private void findPreviousJobs(SettingsGear cnf) throws IOException, ClassCastException {
    logger.info(lang.entxt("CTX_5"));
    logger.info(lang.entxt("SK_GET_CTX"));
    File stateFile = new File(cnf.getStateFile());

    // Recovery runs only when the path names an existing regular file; otherwise the jobs table is
    // left untouched and CTX_7 is logged.
    if (stateFile.exists() && stateFile.isFile()) {
      logger.info(lang.entxt("CTX_6"));
      recoverData(stateFile, cnf);
      logger.info(lang.entxt("SK_GET_CTX_END"));
      return;
    }
    logger.info(lang.entxt("CTX_7"));
  }

  /**
   * Loads the jobs table from the state file, falling back to older redundant
   * copies when the latest one cannot be read.
   * 
   * @param stateFile
   * @param cnf
   * @throws IOException
   * @throws ClassCastException
   */
  @SuppressWarnings("unchecked")
  private void recoverData(File stateFile, SettingsGear cnf) throws IOException, ClassCastException {

    // Each failed attempt moves lastWrite one step back. The loop runs while readAttempts <=
    // redundancyFiles, which allows up to totalFiles + 1 reads: with 3 files, it reads the last
    // write and then three earlier states.
    int lastWrite = 0;
    int redundancyFiles = 0;
    int readAttempts = 0;

    StdUtil.println(lang.txt("SK_RECOV_MESSAGE"));
    logger.info(lang.entxt("SK_RECOV_MESSAGE"), lang.txt("SK_RECOV_MESSAGE"));

    KaiserWriter kaiser = KaiserWriter.newRecoveryInstance(stateFile.getAbsolutePath());

    // last safe written
    lastWrite = kaiser.getLastWrite();

    // last redundant file
    redundancyFiles = kaiser.totalFiles();

    logger.info(lang.entxt("SK_RECOVER", stateFile.getAbsolutePath(), lastWrite));

    do {
      logger.info(lang.entxt("SK_4", lastWrite, readAttempts, redundancyFiles));
      // The first attempt reads the index reported as last written; each later attempt steps back
      // from the index just tried.
      lastWrite = readAttempts == 0 ? lastWrite : kaiser.getPreviousState(lastWrite);
      byte[] buffer = null;
      try {
        buffer = kaiser.readData(lastWrite);
        logger.info(lang.entxt("SK_7", buffer.length, lastWrite, readAttempts));
      } catch (IOException e) {
        logger.warn(lang.entxt("SK_3", lastWrite, readAttempts, redundancyFiles), e,
            lang.txt("SK_3", lastWrite, readAttempts, redundancyFiles));
      }

      // The counter goes up before the checks below, so every continue still counts toward the
      // loop bound.
      readAttempts += 1;

      // Could the file be read at all?
      if (buffer == null) {
        continue;
      }

      Object rawObject = null;
      // Is this what the file has in binary format?
      try {
        rawObject = ObjectSerializer.deserialize(buffer);
      } catch (Exception e) {
        logger.warn(lang.entxt("SK_5", readAttempts), e, lang.txt("SK_5", readAttempts));
      }

      // still bad.
      if (rawObject == null) {
        continue;
      }

      try {
        // Only the map type is checked at run time, not its key and value types. A non-map raises
        // ClassCastException, which is caught here, and the next older copy is tried.
        ConcurrentHashMap<Integer, Job> map = (ConcurrentHashMap<Integer, Job>) rawObject;
        jobsTable.putAll(map);
      } catch (Exception e) {
        logger.warn(lang.entxt("SK_6", readAttempts), e, lang.txt("SK_6", readAttempts));
        continue;
      }

      // Only quit if there is data. When waiting to create the state file, we are
      // getting
      // empty structures back
      if (jobsTable.size() > 0) {
        break;
      }

    } while (readAttempts <= redundancyFiles);

    // During a system restore, the count shown is the size of the restore list rather than of the
    // recovered jobs table.
    if (!cnf.isSystemRestore()) {
      int listSize = jobsTable.size();
      StdUtil.println(lang.txt("SK_TOTAL_JOBS", listSize));
      logger.infoBoth("SK_TOTAL_JOBS", listSize);
    } else {
      int listSize = cnf.getSystemRestores().size();
      StdUtil.println(lang.txt("SK_TOTAL_JOBS_SYSTEM_RESTORE", listSize));
      logger.infoBoth("SK_TOTAL_JOBS_SYSTEM_RESTORE", listSize);
    }
  }
}
