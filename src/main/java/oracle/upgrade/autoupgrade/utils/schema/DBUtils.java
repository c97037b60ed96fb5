package oracle.upgrade.autoupgrade.utils.schema;

import java.util.List;

import oracle.upgrade.commons.collect.AppCon;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

public class DBUtils {

    private static final Language lang = Language.getInstance();

    private DBUtils(){}

    public static void openPDBsForUpgrade(UpgradeConfig uc, Stage stage, UpgLogger logger) {
        Database database = createDBInstance(uc, logger, stage);
        uc.getPdbList().forEach( c-> database.dbOpenPdbForUpgrade(c.getName()));
    }

    public static void openPDBsInRWMode(UpgradeConfig uc, Stage stage, UpgLogger logger) {
        openPDBsInRWMode(oracle.upgrade.commons.context.Constants.CDBROOT_CONTAINER, uc, stage, logger);
    }

    public static void openPDBsInRWMode(Container container, UpgradeConfig uc, Stage stage, UpgLogger logger) {
        // If we are upgrading the root, we need to open all
        if (container.getName().equals("CDB$ROOT")) {
            openPDBs(uc, stage, logger, Constants.OPEN_PDBS);
        } else {
            // Otherwise open the application containers of the given container
            AppUtils.buildAppConModel(container, uc).ifPresent(appcon -> {
                logger.info(lang.entxt("FTB_M4", appcon));
                openAppPdbs(appcon, uc, stage, logger, Constants.OPEN_PDBS, createDBInstance(uc, logger, stage) );
            });
        }
    }


    public static void openPDBsInFinalMode(UpgradeConfig uc, Stage stage, UpgLogger logger) {
        openPDBs(uc, stage, logger, Constants.OPEN_ROOT_ONLY);
    }

    /**
     * 1. Opens each PDB in Read/Write mode, or PDB$SEED in Read Only mode unless Read/Write is forced.
     *
     * 2. Bounces PDBs that are restricted or left mounted, then opens the application containers.
     * @param uc             UpgradeConfig
     * @param stage          Stage we are running on
     * @param logger         UpgLogger
     * @param forceReadWrite whether the seed and app root clones are opened in Read/Write mode
     */
    private static void openPDBs(UpgradeConfig uc, Stage stage, UpgLogger logger, boolean forceReadWrite) {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("FTB_M1", uc.getSID(), stage.name()));

        Database db = createDBInstance(uc, logger, stage);
        List<String> nonAppPlugableDatabase = AppUtils.getNonApplicationPBDsList(uc, stage);

        // Open non app containers
        for (String conName : nonAppPlugableDatabase) {
            try {
                DBOpenMode desiredOpenMode = forceReadWrite || !conName.equalsIgnoreCase("PDB$SEED")
                                             ? DBOpenMode.READ_WRITE : DBOpenMode.READ_ONLY;
                DBOpenMode currentOpenMode = db.getDbOpenMode(conName);
                if (currentOpenMode != desiredOpenMode || pdbBounceRequired(conName, uc, logger, stage)) {
                    db.dbOpenPDB(desiredOpenMode, conName);
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }
        // Open app containers
        for (AppCon appCon : AppUtils.buildAppConModels(uc)) {
            openAppPdbs(appCon, uc, stage, logger, forceReadWrite, db);
        }

        logger.info(lang.entxt("STOP"));
    }

    private static void openAppPdbs(AppCon appCon, UpgradeConfig uc, Stage stage, UpgLogger logger, boolean forceReadWrite, Database db) {
        logger.info(lang.entxt("START"));

        // App ROOT must be in Read/Write mode
        openContainer(db, appCon.getAppRoot(), DBOpenMode.READ_WRITE, uc, stage, logger);

        // APP PDB clones must be shown in Read - only mode unless else is specified.
        for ( Container c : appCon.getAppPdbRootClones() ) {
            openContainer(db, c, forceReadWrite ? DBOpenMode.READ_WRITE : DBOpenMode.READ_ONLY, uc, stage, logger);
        }

        // Application pdbs are opened in Read/Write mode
        for ( Container c : appCon.getAppPdbs() ) {
            openContainer(db, c, DBOpenMode.READ_WRITE, uc, stage, logger);
        }
        logger.info(lang.entxt("STOP"));
    }

    public static void openContainer(Database db, Container container, DBOpenMode openMode, UpgradeConfig uc, Stage stage, UpgLogger logger) {
        logger.info(lang.entxt("START"));
        String conName = uc.getPdbNameFunction(stage).apply(container);
        logger.info(lang.entxt("FTB_M2", conName, openMode.getColumnVal()));
        try {
            DBOpenMode currentOpenMode = db.getDbOpenMode(conName);
            if (    currentOpenMode != openMode
                    || pdbBounceRequired(conName, uc, logger, stage)) {
                db.dbOpenPDB(openMode, conName);
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        logger.info(lang.entxt("STOP"));
    }

    private static Database createDBInstance(UpgradeConfig uc, UpgLogger logger, Stage stage) {
        return Database.useSmartDB(logger,uc, stage);
    }

    private static boolean pdbBounceRequired(String conName, UpgradeConfig uc, UpgLogger logger, Stage stage) {
        if ( (stage != Stage.POSTUPGRADE) && (stage != Stage.NONCDBTOPDB) ) {
            return false;
        }

        Database db = createDBInstance(uc, logger, stage);
        DBLoginStatus dbLoginStatus = db.getLoginMode(conName);
        if (dbLoginStatus == DBLoginStatus.RESTRICTED) {
            return true;
        }

        // Only checked for out of place upgrades
        if (!uc.getWorkOption().isInPlaceUpgrade()) {
            // the ones in mounted state need to be reopened
            ExecuteSql sql = ExecuteSql.execFromTargetCDB(logger, uc);
            String queryResult = sql.simpleQueryNoError(String.format("select count(*) from gv$pdbs where name = '%s' and open_mode = 'MOUNTED';", conName));
            int closedPdbCount = queryResult != null ? Integer.parseInt(queryResult) : 0;
            logger.info(lang.entxt("FTB_M3", conName, closedPdbCount));
            return closedPdbCount > 0;
        }
        return false;
    }
}
