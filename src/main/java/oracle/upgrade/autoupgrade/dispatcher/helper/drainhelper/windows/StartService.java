/*
 * Starts a Windows service with net start, using the source service for SOURCE and the AutoUpgrade
 * service otherwise. The state is queried before and after the command. A service that is already
 * running returns at once. After net start, the service must report RUNNING or UPG1706 is thrown,
 * so the method succeeds only when sc query shows it running.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import static oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter.getServiceStatus;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter.ServiceState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1706;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Starts Windows Service class.
 *
 */
public class StartService extends WindowsWork {
    private final Language lang = Language.getInstance();
    private final String serviceName;

    /**
     * Parametrized constructor.
     *
     * @param dispatcherHelper dispatcher helper
     * @param selectDB         origin database
     */
    public StartService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);

        this.serviceName = (selectDB == ExecutionEnv.SelectDB.SOURCE)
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
                "net",
                "start",
                serviceName
        );

        ServiceState currentState = getServiceStatus(upgcfg, logger, serviceName);
        // Only RUNNING skips the start; STOPPED, UNKNOWN and NON_EXISTENT all go on to net start.
        if (currentState == ServiceState.RUNNING) {
            logger.info(lang.entxt("NEW_SERVICE_ALREADY_STARTED", sourceSvcName));
            return;
        }

        logger.info(lang.entxt("STARTING_NEW_SERVICE", sourceSvcName));
        logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));

        // The inherited process helper receives UPG1706 as its error. The recheck below raises the
        // same error for any resulting state other than RUNNING.
        process(runCommand, UPG1706::new);

        ServiceState newState = getServiceStatus(upgcfg, logger, serviceName);
        if (newState != ServiceState.RUNNING) {
            logger.info(lang.entxt("NEW_SERVICE_START_FAILED", sourceSvcName));
            throw new UPG1706();
        }

        logger.info(lang.entxt("NEW_SERVICE_STARTED", sourceSvcName));
    }
}
