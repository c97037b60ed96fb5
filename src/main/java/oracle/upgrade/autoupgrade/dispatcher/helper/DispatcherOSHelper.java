/*
 * Stages and cleans up the instance parameter file named after the SID, and prints a job's stage
 * summary to the log. copyPfile and removePfileAfterDbUpgrade both get the file name from
 * getPfileName, so with the same path and config, the file copied into a directory is the one
 * later deleted from it. All methods are static, keep no state and take their messages from the
 * shared Language instance.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1600;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Helper class for the OS operations.
 */
public class DispatcherOSHelper {

    /**
     * Copies the pfile from source to target directory.
     * @param sourcePath     source path for file to be copied.
     * @param targetPath     target path where file to be copied
     * @param during_upgrade_pfile during upgrade pfile filename.
     * @param uc             Upgrade config.
     * @param logger         Logging object.
     * @return true when the pfile exists in the target directory.
     * @throws AutoUpgException exception thrown.
     */
    public static boolean copyPfile(String sourcePath, String targetPath, String during_upgrade_pfile, UpgradeConfig uc, UpgLogger logger)
      throws AutoUpgException {

        Language lang = Language.getInstance();

        // The target name depends only on the SID: SID orcl gives initorcl.ora inside targetPath.
        String pFileName = targetPath + Constants.FILE_SEP + getPfileName(uc);
        File fileTarget = new File(pFileName);
        boolean pfileExists = false;

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("DISPATCHER_OS_NAME_PFILE", pFileName));

        // An existing target is left untouched and counted as present, which also keeps Files.copy
        // (called without options) from failing with FileAlreadyExistsException.
        if (!fileTarget.exists()) {

            logger.info(lang.entxt("DISPATCHER_OS_NOT_FOUND_PFILE"));

            // The source is the during-upgrade pfile in sourcePath, not a file named after the
            // SID.
            Path source = Paths.get(sourcePath + Constants.FILE_SEP + during_upgrade_pfile);
            Path target = Paths.get(fileTarget.toURI());

            try {
                logger.info(lang.entxt("BEGIN") + lang.entxt("DISPATCHER_OS_COPY_PFILE", source.toString(), target.toString()));
                Files.copy(source, target);
                logger.info(lang.entxt("END") + lang.entxt("DISPATCHER_OS_COPY_PFILE", source.toString(), target.toString()));
                pfileExists = true;
            }
            catch (IOException e) {
                logger.info(lang.entxt("DISPATCHER_OS_PFILE_ERROR", e.getMessage()));
                // Any copy failure, including a missing source, becomes UPG1600, so the method
                // either returns true or throws and never returns false.
                throw new UPG1600(e, e.getMessage());
            }
        } else {
            logger.info(lang.entxt("DISPATCHER_OS_FOUND_PFILE"));
            pfileExists = true;
        }
        logger.info(lang.entxt("STOP"));
        return pfileExists;
    }

    /**
     * Gets the pfileName for the database instance
     * @param uc Upgrade config
     * @return returns pfileName
     */
    private static String getPfileName(UpgradeConfig uc) {
        return "init" + uc.getSID() + ".ora";
    }

    /**
     * Removes the pfile after the database upgrade. 
     * @param path   path for pfile.
     * @param uc     Upgrade config.
     * @param logger Logging object.
     */
    public static void removePfileAfterDbUpgrade(String path, UpgradeConfig uc, UpgLogger logger) {

        Language lang = Language.getInstance();

        String fileName = path + Constants.FILE_SEP + getPfileName(uc);
        File file = new File(fileName);

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("DISPATCHER_OS_NAME_PFILE", fileName));

        try {

            // A missing file is not an error: nothing is deleted and only the start and end
            // messages are logged.
            if (file.exists()) {
                logger.info(lang.entxt("BEGIN") + lang.entxt("DISPATCHER_OS_DELETED_PFILE", fileName));
                // The boolean result of delete is not checked, so the END message is logged
                // whether or not the file was removed.
                file.delete();
                logger.info(lang.entxt("END") + lang.entxt("DISPATCHER_OS_DELETED_PFILE", fileName));
            }
        }
        catch (Exception e) {
            // Exceptions are logged, not rethrown, so cleanup never stops the caller.
            logger.info(lang.entxt("DISPATCHER_OS_DELETE_PFILE", fileName), e);
        }

        logger.info(lang.entxt("END"));
    }

    /**
     * Write the stage summary of the upgrade job.
     * @param jobID   job identifier
     * @param logger  Logging object.
     */
    public static void writeStageSummary(int jobID, UpgLogger logger) {
        Language lang = Language.getInstance();
        String summary = Utilities.generateStageSummary(jobID);
        BufferedReader reader = new BufferedReader(new StringReader(lang.entxt("JOB_STAGE_SUMMARY", summary)));
        try {
            String line = reader.readLine();
            // The first line's length becomes the pad width for every line.
            int lineLength = line.length();
            while (line != null) {
                // Shorter lines are right-padded with spaces to that width and longer ones stay as
                // they are; with a 40-character first line, a 12-character line gains 28 trailing
                // spaces.
                line = String.format("%-" + lineLength + "s", line);
                logger.info(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            // An IOException is logged as a warning and the rest of the summary is dropped.
            logger.warn(lang.entxt("IGNORABLE_EXCEPTION"), lang.txt("IGNORABLE_EXCEPTION"));
        }
    }
}
