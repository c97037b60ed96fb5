package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.File;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3006;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * This class is responsible to start the database in upgrade mode
 */
public class StartDB extends AbstractNonCDBToPDB {
    /**
     * DURING_UPGRADE pfile to be used while doing the upgrade
     */
    private final File duringUpgPFile;

    /**
     * Constructor
     *
     * @param nonCDBToPDBProperties properties of the non-CDB to PDB conversion
     */
    public StartDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        String pfileName = PFileScope.DURING_UPGRADE.getFileName(upgcfg.getSID());
        this.duringUpgPFile = Paths.get(nonCDBToPDBProperties.getTempPath(), pfileName).toFile();
    }

    /**
     * Executes the actions related to this class: open database in upgrade mode
     *
     * @throws AutoUpgException any error raised when opening the database upgrade mode
     */
    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("STARTDB_STARTING_MSG"), lang.txt("STARTDB_STARTING"));
        upgLogger.info(lang.entxt("STARTDB_STARTING"));

        Database db = getDatabase(false);
        DBStatus dbStatus = db.getDbStatus();

        // if the dbStatus is OPEN_MIGRATE then is should not do anything. Is already in OPEN mode.
        if (dbStatus != DBStatus.OPEN && dbStatus != DBStatus.OPEN_MIGRATE) {
            int startStatus = db.dbOpenForUpgradeRootOnly(duringUpgPFile.getAbsolutePath());
            if (startStatus == 1) {
                throw new UPG3006();
            }
        } else {
            upgLogger.info(lang.entxt("STARTDB_ALREADY_OPEN"));
        }
        updateMessage(lang.txt("STARTDB_END"));
        upgLogger.info(lang.entxt("STARTDB_END"));
    }
}
