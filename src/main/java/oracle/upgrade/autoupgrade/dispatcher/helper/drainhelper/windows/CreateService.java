/*
 * Creates a fresh Windows service under the AutoUpgrade service name, pointing at the selected
 * Oracle path, and then starts it. Any existing service of that name is first removed through
 * DeleteService, then sc create runs. sc query must show the new service as stopped before
 * StartService is called, and StartService requires the RUNNING state. A 30-second pause ends the
 * method.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import static oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter.getServiceStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter.ServiceState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1703;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Creates a Windows Service class.
 *
 */
public class CreateService extends WindowsWork {
    private final Language lang = Language.getInstance();
    private final DispatcherHelper dispatcherHelper;
    private final String serviceName;
    private final String pth;

    /**
     * Parametrized constructor.
     *
     * @param dispatcherHelper dispatcher helper
     * @param selectDB         origin database
     */
    public CreateService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);

        this.dispatcherHelper = dispatcherHelper;
        this.serviceName = oracleAutoUpgradeServiceName;
        // The path is wrapped in double quotes so that a path with spaces stays one binPath value.
        // SOURCE picks the source Oracle path; any other selection picks the target path.
        this.pth = (selectDB == ExecutionEnv.SelectDB.SOURCE)
                ? "\"" + oraclePathSource + "\""
                : "\"" + oraclePathTarget + "\"";
    }

    /**
     * Executes this workflow action.
     *
     * @throws AutoUpgException         if process fails
     */
    @Override
    public void action() throws AutoUpgException {

        // Deletes service if it is existing
        ServiceState currentState = getServiceStatus(upgcfg, logger, serviceName);
        // Any state other than NON_EXISTENT, UNKNOWN included, triggers a delete. DeleteService
        // with TARGET works on oracleAutoUpgradeServiceName, the same name as serviceName, and
        // stops that service first if it is running.
        if (currentState != ServiceState.NON_EXISTENT) {
            DeleteService deleteService = new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET);
            deleteService.action();
        }

        // binPath= and the path are separate elements because sc expects a space after the equals
        // sign.
        List<String> runCommand = new ArrayList<>(
                Arrays.asList(
                        "sc",
                        "create",
                        "\"" + serviceName + "\"",
                        "binPath=",
                        pth
                )
        );

        logger.info(lang.entxt("CREATING_WINDOWS_SERVICE"));
        logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));

        process(runCommand, UPG1703::new);

        // Checks service status
        ServiceState newState = getServiceStatus(upgcfg, logger, serviceName);
        // A newly created service is expected to be STOPPED. RUNNING, UNKNOWN and NON_EXISTENT all
        // count as a failed create and throw UPG1703.
        if (newState != ServiceState.STOPPED) {
            logger.info(lang.entxt("NEW_SERVICE_CREATE_FAILED", sourceSvcName));
            throw new UPG1703();
        }

        logger.info(lang.entxt("NEW_SERVICE_HAS_BEEN_CREATED", sourceSvcName));

        // Starts service
        StartService startService = new StartService(
                dispatcherHelper,
                ExecutionEnv.SelectDB.TARGET);
        startService.action();

        // The method waits 30 seconds after the start is confirmed. If the wait is interrupted, it
        // restores the interrupt flag and returns normally instead of failing.
        try {
            TimeUnit.SECONDS.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
