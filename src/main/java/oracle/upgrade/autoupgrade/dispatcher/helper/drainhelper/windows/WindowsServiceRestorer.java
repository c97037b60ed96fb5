package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import static oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter.getServiceStatus;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDrain;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter.ServiceState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Windows Service restore class.
 *
 */
public class WindowsServiceRestorer {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final int jobId;
    private final String sourceService;
    private final String targetService;

    /**
     * Creates {@code WindowsServiceRestorer} object to manage restore of Windows Services on Upgrade/DB Drain stage
     *
     * @param upgcfg upgrade configuration
     * @param logger application logger
     * @param jobId  job identifier
     */
    public WindowsServiceRestorer(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.jobId = jobId;
        this.targetService = upgcfg.getTargetService().orElse(null);
        this.sourceService = upgcfg.getSourceService().orElse(null);
    }

    /**
     * Removes target windows service and starts the old source windows service
     *
     * @return true if successful, false otherwise
     */
    public boolean restoreServices() {
        return deleteTargetService() && startSourceService();
    }

    /**
     * Removes windows service of target db
     *
     * @return true if successful, false otherwise
     */
    public boolean deleteTargetService() {
        if (!Constants.IS_WINDOWS) {
            return true;
        }
        ServiceState srvcState = getServiceStatus(upgcfg, logger, targetService);
        if (srvcState == ServiceState.NON_EXISTENT) {
            logger.info(lang.entxt("WSREST_NOOP", targetService));
            return true;
        }
        try {
            logger.info(lang.entxt("WSREST_REMOVE", targetService));
            ExecuteDrain drain = new ExecuteDrain(upgcfg, logger, jobId);
            drain.reinstateWindowsServices();

            logger.info(lang.entxt("WSREST_FINISHING_WINDOWS_DELETE"));
        } catch (AutoUpgException e) {
            logger.info(lang.entxt("WSREST_COULD_NOT_DELETE_WINDOWS_SERVICE", e.getMessage()), e);
        }
        // Rechecks the state to see whether the removal worked
        srvcState = getServiceStatus(upgcfg, logger, targetService);
        if (srvcState == ServiceState.NON_EXISTENT) {
            logger.info(lang.entxt("WSREST_SUCCESS", targetService));
            return true;
        } else {
            logger.warn(lang.entxt("WSREST_FAIL", targetService, srvcState));
        }
        return false;
    }

    /**
     * Starts the windows service of source db
     *
     * @return true if successful, false otherwise
     */
    public boolean startSourceService() {
        if (!Constants.IS_WINDOWS) {
            return true;
        }
        ServiceState srvcState = getServiceStatus(upgcfg, logger, sourceService);
        if (srvcState == ServiceState.RUNNING) {
            logger.info(lang.entxt("WSREST_NOOP", sourceService));
            return true;
        }

        try {
            logger.info(lang.entxt("WSREST_START", sourceService));
            DispatcherHelperEngine.startServiceSource(new DispatcherHelper.DispatcherHelperBuilder()
                    .db(Database.useSource(logger, upgcfg, Stage.GRPRESTORE.toString()))
                    .uc(upgcfg).logger(logger).job(jobId).build());
            logger.info(lang.entxt("WSREST_FINISHING_WINDOWS_REINSTATE"));
        } catch (AutoUpgException e) {
            logger.info(lang.entxt("WSREST_COULD_NOT_REINSTATE_WINDOWS_SERVICE", e.getMessage()), e);
        }

        srvcState = getServiceStatus(upgcfg, logger, sourceService);
        if (srvcState == ServiceState.RUNNING
                || srvcState == ServiceState.UNKNOWN) {
            // UNKNOWN is accepted as success as well

            logger.info(lang.entxt("WSREST_SUCCESS", sourceService));
            return true;
        } else {
            logger.warn(lang.entxt("WSREST_FAIL", sourceService, srvcState));
            return false;
        }

    }

}
