/*
 * Static helpers that read or change the open mode of the PDB$SEED container through Database.
 * Each command logs its start and its finish, or its failure, through Language message keys.
 * checkOpenModeSeed and setReadWriteSeed require seed inclusion to be enabled in the configuration
 * and throw IllegalStateException otherwise. setReadOnlySeed has no such guard. Failures are
 * rethrown as UPG1603, which carries the original exception and its message.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1603;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DispatcherDBHelper {

    public static DBOpenMode checkOpenModeSeed(UpgradeConfig uc, Database db, UpgLogger logger) throws AutoUpgException {
        // The guard runs before any logging or database call, so a call with seed inclusion
        // disabled fails without touching the database.
        if(!uc.isIncludePDBSeed()){
            throw new IllegalStateException();
        }
        Language lang = Language.getInstance();
        String checkOpenMode = "CHECK OPEN MODE";
        try {
            logger.info(lang.entxt("DISPATCHER_DB_COMMAND_STARTED", checkOpenMode));
            // The container is addressed by the literal name PDB$SEED.
            DBOpenMode openMode = db.getDbOpenMode("PDB$SEED");
            logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", checkOpenMode));
            return openMode;
        } catch (Exception e) {
            logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR", checkOpenMode,e.getMessage()));
            throw new UPG1603(e,e.getMessage());
        }
    }

    public static void setReadWriteSeed(UpgradeConfig uc, Database db, UpgLogger logger) throws AutoUpgException {
        if(!uc.isIncludePDBSeed()){
            throw new IllegalStateException();
        }
        Language lang = Language.getInstance();
        String rwMode = "SET PDB$SEED TO OPEN IN READ WRITE MODE";
        try {
            // When the database status is OPEN_MIGRATE the seed is left as it is and nothing is
            // logged, yet the method still returns normally.
            if (db.getDbStatus() != DBStatus.OPEN_MIGRATE) {
                logger.info(lang.entxt("DISPATCHER_DB_COMMAND_STARTED", rwMode));
                db.setPdbSeedReadWrite();
                logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", rwMode));
            }
        } catch (AutoUpgException e) {
            logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR", rwMode,e.getMessage()));
            throw new UPG1603(e,e.getMessage());
        }
    }

    /**
     * Skips the configuration check, so it can run even when seed inclusion is disabled; it too
     * does nothing under OPEN_MIGRATE.
     */
    public static void setReadOnlySeed(Database db, UpgLogger logger) throws AutoUpgException {
        Language lang = Language.getInstance();
        try {
            if (db.getDbStatus() != DBStatus.OPEN_MIGRATE) {
                logger.info(lang.entxt("DISPATCHER_DB_COMMAND_STARTED", "SET PDB$SEED TO OPEN READ ONLY"));
                db.setPdbSeedReadOnly();
                logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", "SET PDB$SEED TO OPEN READ ONLY"));
            }
        } catch (AutoUpgException e) {
            logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR", "SET PDB$SEED TO OPEN READ ONLY",e.getMessage()));
            throw new UPG1603(e,e.getMessage());
        }
    }


}
