/*
 * Runs the pre-upgrade stage of a job. It first makes sure the preupgrade directory exists, then
 * runs the configured before-action script if one is defined. Progress, error status and events
 * are reported through the BackBone methods. Messages go to a preupgrade.log logger built on top
 * of the job logger, and that logger is stopped when the run ends, whether or not it succeeded.
 */
package oracle.upgrade.autoupgrade.preupgrade;

import java.io.File;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1900;
import oracle.upgrade.autoupgrade.utils.errors.UPG1901;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressStatus;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class AutoUpgPreActions extends BackBone {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger jobLogger;
    private final UpgLogger logger;

    /**
     * The job id is set through setJobId rather than a super constructor argument. The stage
     * logger reuses the job logger's local and incident loggers.
     */
    private AutoUpgPreActions(final UpgradeConfig uc,
                              final UpgLogger jobLogger,
                              final int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.jobLogger = jobLogger;

        this.logger = new UpgLoggerBuilder(uc.path(Directories.PREUPGRADE_DIR.name()))
                .newAppender("preupgrade.log")
                .shareLocalLoggers(jobLogger)
                .shareIncidentLoggers(jobLogger)
                .create();
    }

    /**
     * Create a new instance where to run the methods
     *
     * @param uc       Upgrade configuration
     * @param logger   Logger to write information
     * @param numJobId Current job id
     * @return new instance of the pre actions
     */
    public static AutoUpgPreActions newInstance(final UpgradeConfig uc,
                                                final UpgLogger logger,
                                                final int numJobId) {
        return new AutoUpgPreActions(uc, logger, numJobId);
    }

    public void runPreActions() throws AutoUpgException {
        try {
            this.jobLogger.info(this.lang.entxt("START"));
            // Progress starts at 1 and reaches 100 only when every check passes; any path that
            // throws leaves it below 100.
            this.updateProgressPercentage(1);

            File file = new File(uc.path(Directories.PREUPGRADE_DIR.name()));
            // mkdirs is tried only when the directory is absent, and its false result becomes a
            // UPG1900 failure that is logged, written as error status, added as an event and
            // thrown.
            if (!file.exists() && !file.mkdirs()) {
                AutoUpgException upg1900 = new UPG1900();
                String errMsg = this.lang.txt("CANNOT_CREATE_PREUPGRADE_DIR",
                        Directories.PREUPGRADE_DIR.name(),
                        upg1900.getError());
                this.jobLogger.error(errMsg);
                this.updateProgressStatusError(
                        this.lang.txt("NONE"),
                        this.lang.txt("NONE"),
                        this.lang.txt("MANUAL"),
                        this.lang.txt("NONE"),
                        true, errMsg);
                this.addProgressEvent(ProgressStatus.ERROR, upg1900.getMessage());
                throw upg1900;
            }
            // With no before-action configured, PAM_M3 is logged and no script is run.
            if (this.uc.getBeforeAction().isUndefined()) {
                this.logger.infoBoth("PAM_M3");
            } else {
                this.logger.infoBoth("PAM_M4",
                        this.uc.getBeforeAction().getScript(),
                        this.uc.getBeforeAction().isCritical());
                // Only IllegalStateException is converted to UPG1901 with error status. Other
                // runtime exceptions propagate without a status update, although both finally
                // blocks still run.
                try {
                    ActionsExecutor.runBeforeAction(uc, this.logger);
                } catch (IllegalStateException e) {
                    AutoUpgException upg1901 = new UPG1901(e);
                    String message = upg1901.getMessage();
                    this.updateProgressStatusError(
                            this.lang.txt("NONE"),
                            this.lang.txt("NONE"),
                            this.lang.txt("MANUAL"),
                            this.lang.txt("NONE"),
                            true, message);
                    this.addProgressEvent(ProgressStatus.ERROR, message);
                    throw upg1901;
                } finally {
                    // Records BEFORE_ACTION_CALLED in the job context whenever the script was
                    // attempted, whether it succeeded or failed.
                    this.addJobContext(RollBackList.BEFORE_ACTION_CALLED.name(), "nice");
                }
            }
            this.updateProgressStatusSuccess();
            this.updateProgressPercentage(100);
        } finally {
            this.jobLogger.info(this.lang.entxt("END"));
            this.logger.stopStageLogger();
        }
    }
}
