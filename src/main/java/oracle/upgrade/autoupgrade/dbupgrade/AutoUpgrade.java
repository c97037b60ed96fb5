/*
 * Runs one database upgrade job. Unless the tool is in deploy mode, it first writes the
 * post-upgrade pfiles, then makes sure the upgrade directory exists, and then hands control to
 * DbUpgrade. The returned status is 0 on success, and any other value means failure. In every case
 * the finally block logs the outcome and stores a localized completion message through
 * updateMessage. abortAutoUpgrade forwards an abort to the same DbUpgrade instance, so it acts on
 * the upgrade started by runDBUpgrade.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1318;
import oracle.upgrade.autoupgrade.utils.errors.UPG1413;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Starts upgrade logic.
 *
 */
public final class AutoUpgrade extends BackBone {

    private final Language lang = Language.getInstance();
    private final DbUpgrade dbUpgrade;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;

    /**
     * Constructor or AutoUpgrade.
     *
     * @param upgCfg upgCfg - UpgradeConfig instance
     *
     * @param logger logger - UpgLogger instance
     *
     * @param jobId  jobId - Job ID
     */
    public AutoUpgrade(final UpgradeConfig upgCfg, final UpgLogger logger,
            final int jobId) {
        this.logger = logger;
        this.upgCfg = upgCfg;
        // Must come before DbUpgrade is built, because the job id handed to it is read back
        // through getJob.
        setJobId(jobId);
        this.dbUpgrade = new DbUpgrade(upgCfg, logger, getJob().getJobId());
    }

    /**
     * This is the begin of the chain with procedures - starting upgrade.
     *
     * @return - Return status of the operation.
     *
     * @throws AutoUpgException - AutoUpgException
     */
    public int runDBUpgrade() throws AutoUpgException {
        //Create post upgrade pfile
        this.createAfterUpgradePfile();

        // Stays 0 unless the directory cannot be made or the upgrade fails. The finally block
        // reads it to choose the success or failure message.
        int retStat = 0;
        String pathName = upgCfg.path(Directories.DBUPGRADE_DIR.name()), msgeng = "",
                msgloc = "";
        final File file = new File(pathName);
        final String dbName = upgCfg.getDbName().toLowerCase();

        logger.info(lang.entxt("START_JOB", getJob().getJobId()));

        // A path that is missing or is not a directory is created. A false result from mkdirs only
        // records the failure here. The exception is thrown inside the try below, so the finally
        // block still reports it.
        if (!file.isDirectory() || !file.exists()) {
            if (!file.mkdirs()) {
                msgeng = lang.entxt("MKDIRS_ERROR", pathName);
                msgloc = lang.txt("MKDIRS_ERROR", pathName);
                retStat = 1;
                logger.error(msgeng, msgloc);
                // The exception text is the UPG1413 error text, a '#' separator, then the
                // localized message.
                msgloc = (new UPG1413()).getError()
                        + ("#" + msgloc);
            }
        }
        try {
            if (retStat == 1) {
                throw new AutoUpgException(msgloc);
            } else {
                // The status from upgradeStartUp is kept as is, so any non-zero value, not just 1,
                // is reported as failure.
                retStat = dbUpgrade.upgradeStartUp();
            }
        } catch (final AutoUpgException e) {
            // Failure is recorded before rethrowing so the finally block logs the error and sets
            // the FAILED message.
            retStat = 1;
            throw e;
        } finally {
            msgeng = dbName + " ";
            msgloc = dbName + " ";
            if (retStat == 0) {
                msgeng += lang.entxt("RETURN_SUCCESS");
                msgloc += lang.txt("RETURN_SUCCESS");
                logger.info(msgeng, msgloc);
                msgloc = lang.txt("UPGRADE_COMPLETED", lang.txt("SUCCEEDED"));
                updateMessage(msgloc);
            } else {
                msgeng += lang.entxt("RETURN_ERROR");
                msgloc += lang.txt("RETURN_ERROR");
                logger.error(msgeng, msgloc);
                msgloc = lang.txt("UPGRADE_COMPLETED", lang.txt("FAILED"));
                updateMessage(msgloc);
            }
            logger.info(lang.entxt("END_JOB", getJob().getJobId()));
        }

        return retStat;
    }

    /**
     * Create after upgrade pfiles.
     *
     * @throws AutoUpgException - AutoUpgException
     */
    private void createAfterUpgradePfile() throws AutoUpgException {
        final Settings setInst = Settings.getInstance();
        // In deploy mode no pfile is prepared and nothing is logged.
        if(setInst.getDepMode() == DeployMode.DEPLOY)
            return;

        logger.info(lang.entxt("START"));


        // Prepare the PFILE
        try {
            PFileActions pFileActions = new PFileActions(upgCfg, logger);
            pFileActions.createPFiles();
            pFileActions.removeHiddenParameters();
        } catch (IOException e) {
            logger.error(lang.entxt("CREATE_PFILE_FAILED"),
                    e,
                    lang.txt("CREATE_PFILE_FAILED"));
            // An IOException from creating the pfiles or removing hidden parameters is logged and
            // raised as UPG1318. Because this runs first in runDBUpgrade, the upgrade never
            // starts.
            throw new UPG1318(e);
        }

        logger.info(lang.entxt("END"));
    }

    /**
     * Abort the upgrade.
     *
     * @return retstat - status returned by the database upgrade abort
     */
    public int abortAutoUpgrade() {
        int retstat = 0;

        logger.info(lang.entxt("START"));

        retstat = dbUpgrade.abortDbUpgrade();

        logger.info(lang.entxt("STOP"));
        return retstat;
    }
}
