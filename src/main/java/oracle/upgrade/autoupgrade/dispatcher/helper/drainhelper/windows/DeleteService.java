/*
 * Deletes a Windows service with sc delete, picking the source service or the AutoUpgrade service
 * through SelectDB. It queries the state first: a missing service is a no-op, and a running one is
 * stopped through StopService with the same selection. After the delete, sc query must report the
 * service as missing, or UPG1702 is thrown.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import static oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter.getServiceStatus;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter.ServiceState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1702;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Deletes a Windows Service class.
 *
 */
public class DeleteService extends WindowsWork {
    private final Language lang = Language.getInstance();
    private final String serviceToDelete;

    /**
     * Parametrized constructor.
     *
     * @param dispatcherHelper dispatcher helper
     * @param selectDB         origin database
     */
    public DeleteService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);

        // SOURCE selects sourceSvcName; every other selection, TARGET included, selects
        // oracleAutoUpgradeServiceName.
        this.serviceToDelete = (selectDB == ExecutionEnv.SelectDB.SOURCE)
                ? sourceSvcName
                : oracleAutoUpgradeServiceName;
    }

    /**
     * Executes this workflow action.
     *
     * @throws AutoUpgException         if process fails
     */
    @Override
    public void action() throws AutoUpgException {

        List<String> runCommand = Arrays.asList(
                "sc",
                "delete",
                serviceToDelete
        );

        ServiceState currentState = getServiceStatus(upgcfg, logger, serviceToDelete);
        // NON_EXISTENT comes from sc query exiting with error code 1060, so a second delete of the
        // same service just returns.
        if (currentState == ServiceState.NON_EXISTENT) {
            logger.info(lang.entxt("WINDOWS_SERVICE_ALREADY_DELETED", sourceSvcName));
            return;
        } else if (currentState == ServiceState.RUNNING) {
            // Only RUNNING forces a stop; STOPPED and UNKNOWN go straight to sc delete. For
            // SOURCE, StopService also stops the source writer service first.
            StopService stopService = new StopService(
                    dispatcherHelper,
                    selectDB);
            stopService.action();
        }

        logger.info(lang.entxt("DELETE_SERVICE"));
        logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));

        process(runCommand, UPG1702::new);

        ServiceState newState = getServiceStatus(upgcfg, logger, serviceToDelete);
        // Deletion is confirmed by querying again. Any state other than NON_EXISTENT throws,
        // whatever the sc delete command reported.
        if (newState != ServiceState.NON_EXISTENT) {
            logger.info(lang.entxt("WINDOWS_SERVICE_DELETE_FAILED", sourceSvcName));
            throw new UPG1702();
        }

        logger.info(lang.entxt("WINDOWS_SERVICE_DELETED", sourceSvcName));
    }
}
