/*
 * Coordinates the drain-stage service work of one job. The constructor builds a DispatcherHelper
 * tagged with the DRAIN stage. Instance methods feed that helper to Windows service work items,
 * while static methods run a single service or RAC operation on a helper the caller supplies.
 * windowsWork and windowsWorkReinstate each build a fixed four-slot list of optional steps
 * (delete, stop, create, start) and pass it to executeWindowsWork. That method runs the present
 * steps in order and records progress and failures through inherited status methods.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.DowngradeRAC;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.RemoveRACFromSource;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ShutdownDisableStartRAC;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ShutdownRACServices;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.StartupRACTarget;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.CreateService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.DeleteService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.StartService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.StopService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsWork;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressStatus;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.ExecutionEnv;

public final class DispatcherHelperEngine extends BackBone {
    private final Language lang = Language.getInstance();

    private DispatcherHelper dispHelper;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private Optional<String> serviceName;

    public DispatcherHelperEngine(UpgradeConfig uc,
                                  UpgLogger logger,
                                  Database db,
                                  int jobId) {
        this.setJobId(jobId);
        this.logger = logger;
        this.uc = uc;
        // The stage is fixed to DRAIN, so every work item built from this helper carries that
        // stage name.
        this.dispHelper = new DispatcherHelper.DispatcherHelperBuilder()
                .db(db)
                .uc(uc)
                .logger(logger)
                .job(this.getJob().getJobId())
                .stage(Stage.DRAIN.name())
                .build();
    }

    /**
     * Runs each present Windows work item in order
     *
     * @throws AutoUpgException on failure
     */
    private void executeWindowsWork(List<Optional<WindowsWork>> windowsWorkList) throws AutoUpgException {
        // The status is set to RUNNING with the stopping-service message before any item runs,
        // even when the list holds only a delete step.
        try {
            updateOperationAndStatusAndMessage(
                    Operation.EXECUTING,
                    Status.RUNNING,
                    lang.txt("STOPPING_WINDOWS_SERVICE"));

            // Items run in list order and the loop stops at the first exception, so later items
            // are skipped. Empty slots are ignored. For example, with source-service dropping off
            // and a work option that needs the upgrade service, the loop runs stop and then
            // create.
            for (Optional<WindowsWork> winWork : windowsWorkList) {
                if (winWork.isPresent()) {
                    winWork.get().action();
                }
            }
        } catch (AutoUpgException e) {
            // For AutoUpgException this logs the failure, records an error status with a null
            // first argument, and rethrows the same exception object.
            logger.error(lang.entxt("FAILED_DRAIN", e.getMessage()));
            updateProgressStatusError(
                    null,
                    lang.entxt("FAILED_DRAIN", e.getMessage()),
                    lang.txt("NONE"),
                    lang.txt("NONE"),
                    true,
                    e.getMessage());
            throw e;
        } catch (Exception e) {
            // Any other exception gets the same log line and error status, with an empty first
            // argument, plus an ERROR progress event.
            logger.error(lang.entxt("FAILED_DRAIN", e.getMessage()));
            updateProgressStatusError(
                    "",
                    lang.entxt("FAILED_DRAIN", e.getMessage()),
                    lang.txt("NONE"),
                    lang.txt("NONE"),
                    true,
                    e.getMessage());
            addProgressEvent(ProgressStatus.ERROR, lang.entxt(lang.entxt("FAILED_DRAIN", e.getMessage())));
            // AutoUpgException is caught first, so e here can only be unchecked, and Java's
            // precise rethrow lets this compile under the declared AutoUpgException.
            throw e;
        }
    }


    /**
     * Windows work code, to be executed when dispatched on Windows
     *
     * @throws AutoUpgException on failure
     */
    public void windowsWork() throws AutoUpgException {
        logger.info(lang.entxt("CREATING_NEW_SERVICE_WINDOWS", uc.getSID()));
        // Both work objects are constructed up front: stop targets SOURCE and create targets
        // TARGET, even when create will not run.
        StopService stopService = new StopService(dispHelper, ExecutionEnv.SelectDB.SOURCE);
        CreateService createService = new CreateService(dispHelper, ExecutionEnv.SelectDB.TARGET);

        Optional<WindowsWork> optionalDeleteService;
        // Deleting the source service is optional, driven by the drop-source-service setting, and
        // when enabled it runs before the stop.
        if (!uc.isDropWinSrcSvc()) {
            optionalDeleteService = Optional.empty();
        } else {
            optionalDeleteService = Optional.of(new DeleteService(dispHelper, ExecutionEnv.SelectDB.SOURCE));
        }

        // The stop step is always present, so the source service is stopped on every windowsWork
        // call.
        Optional<WindowsWork> optionalStopService = Optional.of(stopService);
        // The upgrade service is only created when the work option requires it
        Optional<WindowsWork> optionalCreateService = uc.getWorkOption().requiresUpgradeService() ?
                Optional.of(createService) : Optional.empty();

        // The start slot is always empty here, so windowsWork never starts a service.
        Optional<WindowsWork> optionalStartService =
                Optional.empty();

        // The list order sets the execution order: delete, stop, create, start.
        List<Optional<WindowsWork>> windowsWork = Arrays.asList(
                optionalDeleteService,
                optionalStopService,
                optionalCreateService,
                optionalStartService);

        executeWindowsWork(windowsWork);

        // Logged only when every present step returned without an exception.
        logger.info(lang.entxt("CREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC",
                uc.getSID()));

    }

    public void windowsWorkReinstate() throws AutoUpgException {
        logger.info(lang.entxt("RECREATING_NEW_SERVICE_WINDOWS", uc.getSID()));
        serviceName = Optional.empty();
        // Here the delete step uses the TARGET selector, unlike the optional SOURCE delete in
        // windowsWork, and it is the only step that runs.
        DeleteService deleteService = new DeleteService(dispHelper, ExecutionEnv.SelectDB.TARGET);

        Optional<WindowsWork> optionalDeleteService = Optional.of(deleteService);
        Optional<WindowsWork> optionalStopService = Optional.empty();
        Optional<WindowsWork> optionalCreateService = Optional.empty();
        Optional<WindowsWork> optionalStartService = Optional.empty();

        List<Optional<WindowsWork>> windowsWork = Arrays.asList(
                optionalDeleteService,
                optionalStopService,
                optionalCreateService,
                optionalStartService);
        executeWindowsWork(windowsWork);

        logger.info(lang.entxt("RECREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC",
                uc.getSID()));
    }

    /**
     * Runs the same TARGET delete as the static deleteService, but with this engine's DRAIN-stage
     * helper and without the status updates and error handling of executeWindowsWork.
     */
    public void deleteUpgService() throws AutoUpgException {
        new DeleteService(dispHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    public static void deleteService(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    /**
     * Builds CreateService with the TARGET selector, the same step windowsWork runs when the work
     * option requires it.
     */
    public static void createServiceUpgradeMode(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new CreateService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    public static void shutdownRACServices(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownRACServices(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
    }

    public static void shutdownDisableStartRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
    }

    /**
     * This method and shutdownSourceRAC both use the SOURCE selector, but each calls one specific
     * method of ShutdownDisableStartRAC in place of its full action.
     */
    public static void shutdownDisableSourceRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).disableSourceRac();
    }

    public static void shutdownSourceRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).stopSourceRac();
    }

    /**
     * Same class as the source shutdown, but with the TARGET selector and calling stopTargetRac.
     */
    public static void shutdownTargetRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).stopTargetRac();
    }

    public static void startRACTarget(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new StartupRACTarget(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    /**
     * DowngradeRAC is built with the TARGET selector.
     */
    public static void downgradeRACSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new DowngradeRAC(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    /**
     * RemoveRACFromSource is built with the SOURCE selector.
     */
    public static void removeRACSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new RemoveRACFromSource(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
    }

    /**
     * startService acts on TARGET, while startServiceSource below acts on SOURCE; both use
     * StartService.
     */
    public static void startService(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new StartService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
    }

    public static void startServiceSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new StartService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
    }

    public static void stopServiceSourceUpgMode(DispatcherHelper dispatcherHelper) throws AutoUpgException {
        new StopService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
    }


    /**
     * Returns the configured target service name, or null when the configuration holds none. The
     * Optional is unwrapped here, so callers must check for null.
     */
    public static String getOracleAutoUpgradeServiceName(DispatcherHelper dispHelper) {
        return dispHelper.getUc().getTargetService().orElse(null);
    }
}
