/*
 * Static wrappers that each pack a database, configuration, logger and job id into a new
 * DispatcherHelper and pass it to one DispatcherHelperEngine service operation. The operations
 * are: delete the target service, create the target service in upgrade mode, start the source
 * service, and stop the source service. No stage is set on these helpers, so their stage stays
 * null. The private constructor keeps the class from being instantiated.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DispUtils {
    private DispUtils() {
    }

    /**
     * Acts on the TARGET side through DeleteService, even though it takes the same arguments as
     * the source-side start and stop wrappers.
     */
    public static void deleteWindowsService(Database database,
                                            UpgradeConfig uc,
                                            UpgLogger logger,
                                            int jobId) throws AutoUpgException {

        DispatcherHelperEngine.deleteService(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build());
    }

    /**
     * Creates the service with the TARGET selector and returns once CreateService.action returns,
     * passing its AutoUpgException on unchanged.
     */
    public static void createWindowsService(Database database,
                                            UpgradeConfig uc,
                                            UpgLogger logger,
                                            int jobId) throws AutoUpgException {

        DispatcherHelperEngine.createServiceUpgradeMode(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build());
    }

    /**
     * Uses DispatcherHelperEngine.startServiceSource, which selects SOURCE, and not startService,
     * which selects TARGET.
     */
    public static void startWindowsService(Database database,
                                           UpgradeConfig uc,
                                           UpgLogger logger,
                                           int jobId) throws AutoUpgException {

        DispatcherHelperEngine.startServiceSource(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build());
    }

    /**
     * Stops the source service through StopService with the SOURCE selector, the same step that
     * windowsWork always runs.
     */
    public static void stopWindowsService(Database database,
                                          UpgradeConfig uc,
                                          UpgLogger logger,
                                          int jobId) throws AutoUpgException {

        DispatcherHelperEngine.stopServiceSourceUpgMode(new DispatcherHelper.DispatcherHelperBuilder()
                .db(database)
                .uc(uc)
                .logger(logger)
                .job(jobId)
                .build());
    }

}
