/*
 * Opens the whole database or single containers in the mode an upgrade step needs. openAppRoot
 * checks whether a container is an application root and, if it is, opens it through openPdb.
 * openPdb does nothing for levels TWO and THREE. For any other PDB except CDB$ROOT it chooses
 * between upgrade mode and normal restricted mode. openDb handles CDB$ROOT or a non-CDB: it shuts
 * the instance down if it is not closed, then starts it with the during-upgrade pfile in upgrade,
 * restricted-root or normal mode.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1412;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * All required functions for handle DB/PDB open during upgrade
 */
public final class DbUpgOpen extends BackBone{
    /** To get the resources for the Messages in proper language **/
    private final Language lang = Language.getInstance();
    //** Settings file **/
    private final Settings settings = Settings.getInstance();

    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final String stageName;
    private final String tmpDir;
    private final String sid;

    /**
     * Constructor
     * @param upgCfg
     * @param logger
     * @param jobId
     * @param stageName
     */
    public DbUpgOpen(final UpgradeConfig upgCfg, final UpgLogger logger, final int jobId, final String stageName) {
        this.upgCfg = upgCfg;
        this.logger = logger;
        setJobId(jobId);
        this.stageName = stageName;
        this.tmpDir = this.upgCfg.path(Directories.TEMP_DIR.name());
        this.sid = upgCfg.getSID();
    }

    /**
     * OPEN container in upgrade mode and sub pluggable
     * Function also handle open PDB for level-2 upgrade and open within restricted mode
     * otherwise level-3 upgrade will open PDB in Normal restricted mode
     * @param database
     * @param containerName
     * @param upgradeLevel
     * @return
     * @throws AutoUpgException
     */
    public int openAppRoot(final Database database, final String containerName, final UpgradeLevel upgradeLevel)
            throws AutoUpgException {
        int retStat = 0;
        boolean isPdbAppRoot = false;
        String errorMessage = " ";
        // Upgrade mode is the default; only level THREE turns it off.
        boolean isUpgradeMode = true;
        this.logger.info(this.lang.entxt("START"));

        // A null container opens nothing, and the method returns 0.
        if (containerName != null) {
            try {
                isPdbAppRoot = database.isApplicationRootPDB(containerName);

            } catch (SQLException e) {
                String msgeng = "";
                String msgloc = "";
                String msgerr = "";
                msgeng = this.lang.entxt("DBAPP_QUERY_FAILED", containerName);
                msgloc = this.lang.txt("DBAPP_QUERY_FAILED", containerName);
                errorMessage = (new UPG1412()).getError() + "#" + msgloc;
                this.logger.info(msgeng, e, msgloc);
                isPdbAppRoot = false;

                if (e.getMessage() != null && !e.getMessage().equals("")) {

                    msgerr = e.getMessage();
                } else {
                    msgerr = Arrays.toString(e.getStackTrace());
                }

                errorMessage = errorMessage + " " + msgerr;

                // Progress status is updated here before throwing, so callers such as
                // DbUpgCallList do not need to report this failure again.
                updateProgressStatusError(this.lang.txt("NONE"), this.lang.txt("MANUAL"), this.lang.txt("NONE"), "", true, msgerr);
                throw new AutoUpgException(errorMessage);
            }

            if (isPdbAppRoot) {
                if (upgradeLevel == UpgradeLevel.THREE) {

                    isUpgradeMode = false;
                }

                // ZERO is passed instead of upgradeLevel because openPdb returns at once for TWO
                // and THREE. Trace for level THREE: isUpgradeMode is false, so openPdb reads
                // getDbStatus(); OPEN_MIGRATE opens the root for upgrade, and any other status
                // opens it normal restricted.
                retStat = openPdb(database, containerName, isUpgradeMode, UpgradeLevel.ZERO);
            }

        }

        this.logger.info(this.lang.entxt("STOP"));
        return (retStat);
    }

    /**
     * OPEN container (pdb or non-pdb)
     * @param database
     * @param containerName
     * @param isUpgradeMode
     * @param upgradeLevel
     * @return
     */
    public int openPdb(final Database database, final String containerName, final boolean isUpgradeMode, final UpgradeLevel upgradeLevel) {
        int retStat = 0;

        this.logger.info(this.lang.entxt("START"));
        // Levels TWO and THREE return 0 with nothing opened.
        if (upgradeLevel == UpgradeLevel.TWO || upgradeLevel == UpgradeLevel.THREE) {
            // nothing to do
            this.logger.info(this.lang.entxt("STOP"));
            return (retStat);
        }


        // CDB$ROOT is matched case-insensitively (for example "cdb$root"), and openDb handles it.
        // Locale.ENGLISH keeps the uppercasing the same whatever the default locale is.
        if (containerName != null && !containerName.toUpperCase(Locale.ENGLISH).equals("CDB$ROOT")) {
            if (isUpgradeMode) {
                retStat = database.dbOpenPdbForUpgrade(containerName);
            } else {
                // Starts from OPEN_MIGRATE, so the PDB is opened for upgrade unless a check below
                // finds a different status.
                DBStatus dbStatus = DBStatus.OPEN_MIGRATE;
                // At level FOUR the status depends on the PDB's application root: only a root that
                // is found and reported open switches to OPEN, which leads to a normal restricted
                // open.
                if(upgradeLevel == UpgradeLevel.FOUR){
                    String appRootConName = database.getAppRootFromAppPdb(containerName);
                    if(appRootConName != null){
                        if (database.isDBOpened(appRootConName, false, false)){
                            dbStatus = DBStatus.OPEN;
                        }
                    }
                } else {
                    // For the other levels the status of the whole database decides the mode.
                    dbStatus = database.getDbStatus();
                }
                if (dbStatus != DBStatus.OPEN_MIGRATE) {
                    retStat = database.dbOpenPdbNormalRestricted(containerName);

                } else {
                    retStat = database.dbOpenPdbForUpgrade(containerName);
                }
            }
        }

        this.logger.info(this.lang.entxt("STOP"));
        return (retStat);
    }

    /**
     * Open DB; close it first if it is open, then open it in upgrade, restricted or normal mode
     * @param database
     * @param containerName
     * @param isUpgradeMode
     * @return
     */
    public int openDb(final Database database, final String containerName, final boolean isUpgradeMode) {
        int retStat = 0;

        String duringUpgradePfile = "";
        this.logger.info(this.lang.entxt("START"));

        // The default pfile path comes from PFileLocation.
        duringUpgradePfile = PFileLocation.getDuringPFileLocation(this.upgCfg);
        // In UPGRADE deploy mode the path is replaced by DBUPGRADE_DIR, the file separator, the
        // DURING_UPGRADE prefix and "catctl.ora".
        if (this.settings.getDepMode().equals(DeployMode.UPGRADE)) {
            duringUpgradePfile = this.upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP
                    + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        }


        // Only CDB$ROOT or a null name is handled; any PDB name returns 0 with nothing done.
        if (containerName == null || containerName.toUpperCase(Locale.ENGLISH).equals("CDB$ROOT")) {

            try {
                //check if db was opened. If it was then we try to close it
                DBOpenMode currentOpenMode = database.getDbOpenMode();
                // Any open mode other than CLOSED leads to a shutdown, so the startup below begins
                // from a closed instance. A failed shutdown is only logged, and the open is still
                // attempted.
                if (currentOpenMode != DBOpenMode.CLOSED) {
                    database.shutDownDatabase();
                }
            } catch (AutoUpgException e) {
                this.logger.info(this.lang.entxt("SHUTDOWN_DB_FAILED", this.upgCfg.getSID(), e.getMessage()));
            }

            // Mode choice: upgrade mode starts the root only for upgrade; otherwise a CDB starts
            // its root restricted, and a non-CDB opens normally.
            if (isUpgradeMode) {
                retStat = database.dbOpenForUpgradeRootOnly(duringUpgradePfile);
            } else if (this.upgCfg.isCdb()) {
                retStat = database.dbOpenRestrictedRootOnly(duringUpgradePfile);
            } else {
                retStat = database.dbOpenNormal(duringUpgradePfile);
            }

        }
        this.logger.info(this.lang.entxt("STOP"));

        // The return value is whatever the Database open call returned, or 0 when no open was
        // attempted.
        return (retStat);
    }
}
