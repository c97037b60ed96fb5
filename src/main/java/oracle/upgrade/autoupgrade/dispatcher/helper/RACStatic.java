/*
 * Static entry points for RAC handling that pass the DispatcherHelper unchanged to
 * DispatcherHelperEngine, one call each for shutting down services, managing RAC in source and
 * target, and removing the source. pfileHandler only builds and logs a path.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class RACStatic {

    public static void shutdownRACServices(DispatcherHelper dh) throws AutoUpgException {
        DispatcherHelperEngine.shutdownRACServices(dh);
    }

    public static void manageRACInSource(DispatcherHelper dh) throws AutoUpgException {
        DispatcherHelperEngine.shutdownDisableStartRAC(dh);
    }

    public static void manageRACInTarget(DispatcherHelper dh) throws AutoUpgException {
        DispatcherHelperEngine.startRACTarget(dh);
    }

    public static void removeRACSource(DispatcherHelper dh) throws AutoUpgException {
        DispatcherHelperEngine.removeRACSource(dh);
    }

    /**
     * Logs the during-upgrade pfile location for RAC and SIHA.
     * @param uc Upgrade config.
     * @param log Logging object.
     */
    public static void pfileHandler(UpgradeConfig uc, UpgLogger log) {
        Language lang = Language.getInstance();
        log.info(lang.txt("START_RAC_SIHA_FINDER"));

        // With SID orcl this is the TEMP_DIR path, the file separator, then
        // during_upgrade_pfile_orcl.ora. The value is only logged, never returned or used further.
        String duringUpgradePfile = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + "during_upgrade_pfile_" + uc.getSID() + ".ora";

        log.info("pfile " + duringUpgradePfile + " temp fs " + uc.path(Directories.TEMP_DIR.name()));

        log.info(lang.txt("STOP_RAC_SIHA_FINDER"));
    }

}
