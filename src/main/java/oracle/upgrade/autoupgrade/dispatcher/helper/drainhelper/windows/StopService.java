/*
 * Stops Windows services with net stop. For SOURCE it stops the source writer service and then the
 * source service; for any other selection it stops only the AutoUpgrade service. Each stop is
 * skipped when sc query already reports the service as missing or stopped. Otherwise it must end
 * in the STOPPED state, or UPG1707 is thrown.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import static oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter.getServiceStatus;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter.ServiceState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1707;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Stop Windows Service class.
 *
 */
public class StopService extends WindowsWork {
    private final Language lang = Language.getInstance();
    private final String serviceToStop;
    private final String writerSvc;

    /**
     * Parametrized constructor.
     *
     * @param dispatcherHelper dispatcher helper
     * @param selectDB         origin database
     */
    public StopService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);

        this.serviceToStop = (selectDB == ExecutionEnv.SelectDB.SOURCE) ? sourceSvcName : oracleAutoUpgradeServiceName;
        // Only the SOURCE selection has a writer service to stop; null tells action() to skip that
        // step.
        this.writerSvc = (selectDB == ExecutionEnv.SelectDB.SOURCE) ? sourceWriterSvcName : null;
    }

    /**
     * Executes this workflow action.
     *
     * @throws AutoUpgException         if process fails
     */
    @Override
    public void action() throws AutoUpgException {
        // The writer service is stopped before the main service. If stopping the writer throws,
        // the main service is left untouched.
        if (writerSvc != null) {
            process(writerSvc);
        }
        process(serviceToStop);
    }

    /**
     * Stops a Windows Service.
     *
     * @param serviceName service name to stop
     * @throws AutoUpgException if process fails
     */
    private void process(String serviceName) throws AutoUpgException {
        List<String> runCommand = Arrays.asList(
                "net",
                "stop",
                serviceName
        );

        ServiceState serviceState = getServiceStatus(upgcfg, logger, serviceName);
        // UNKNOWN is not treated as stopped, so a service whose state could not be parsed still
        // gets net stop.
        if (serviceState == ServiceState.NON_EXISTENT || serviceState == ServiceState.STOPPED) {
            logger.info(lang.entxt("WINDOWS_SERVICE_ALREADY_STOPPED", serviceName, serviceState));
            return;
        }

        logger.info(lang.entxt("STOPPING_WINDOWS_SERVICE", serviceName));
        logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));

        // This two-argument call goes to the inherited process helper, not to the one-argument
        // overload in this class. It passes UPG1707 as the error to raise.
        process(runCommand, UPG1707::new);

        ServiceState newState = getServiceStatus(upgcfg, logger, serviceName);
        if (newState != ServiceState.STOPPED) {
            logger.info(lang.entxt("WINDOWS_SERVICE_STOP_FAILED", serviceName));
            throw new UPG1707();
        }

        logger.info(lang.entxt("WINDOWS_SERVICE_STOPPED", serviceName));
    }
}
