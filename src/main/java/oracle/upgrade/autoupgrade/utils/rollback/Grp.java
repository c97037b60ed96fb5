/*
 * Manages the guaranteed restore point for one job's database: creating it before an upgrade,
 * dropping it and flashing the database back to it. All SQL goes through one ExecuteSql, bound at
 * construction to either the source or the target home. Every operation uses the same name from
 * getGRPName, so create, drop and restore for a job all address the same restore point. createGRP
 * checks archivelog mode and a recovery file destination, drops any existing point of that name,
 * then creates it and reports progress through the BackBone job state. restoreGRP validates the
 * container and mount state before running the flashback.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1402;
import oracle.upgrade.autoupgrade.utils.errors.UPG1403;
import oracle.upgrade.autoupgrade.utils.errors.UPG2000;
import oracle.upgrade.autoupgrade.utils.errors.UPG2001;
import oracle.upgrade.autoupgrade.utils.errors.UPG2002;
import oracle.upgrade.autoupgrade.utils.errors.UPG2003;
import oracle.upgrade.autoupgrade.utils.errors.UPG2004;
import oracle.upgrade.autoupgrade.utils.errors.UPG2005;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressStatus;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

public class Grp extends BackBone {


    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final String grpName;

    /**
     * Auxiliary method to get Guaranteed Restore Point Name.
     */
    public static String getGRPName(UpgradeConfig uc) {
        // The name depends only on the database name and the source version with its dots removed,
        // upper-cased. For dbName "orcl" and version "19.0.0" it is AUTOUPGRADE_9212_ORCL1900.
        return ("AUTOUPGRADE_9212_" + uc.getDbName() + uc.getSourceVersion().replace(".", "")).toUpperCase();
    }

    public Grp(UpgradeConfig uc, UpgLogger logger, int jobId, boolean useSource) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        // useSource chooses which home's environment runs the SQL; the restore point name does not
        // depend on it.
        if (useSource)
            this.sql = ExecuteSql.execFromSource(logger, uc);
        else
            this.sql = ExecuteSql.execFromTarget(logger, uc);
        this.grpName = getGRPName(uc);
    }

    public void createGRP(String xConName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // Will not process if archivelog is not set
        if (!isDbInArchiveMode(xConName)) {
            // isDbInArchiveMode has already logged its own error, so here the failure is only
            // added as a progress event before UPG2005 is thrown.
            addProgressEvent(ProgressStatus.ERROR, lang.entxt("CANNOT_CREATE_GRP_ERROR"));
            throw new UPG2005(lang.entxt("CANNOT_CREATE_GRP_ERROR"));
        }

        updateProgressPercentage(1);
        final String conName = xConName.toUpperCase();
        try {
            if (!isDbReadyToCreateGrp(conName))
                throw new UPG1402();
            // Dropping first clears any point left with the same name. dropGRP treats a missing
            // point as success, so this step also passes on a first run.
            if (!dropGRP(conName))
                throw new UPG1403();
        } catch (UPG1402 | UPG1403 e) {
            addProgressEvent(ProgressStatus.ERROR, e.getMessage());
            throw e;
        }

        final String sqlCode = "CREATE RESTORE POINT " + grpName + " GUARANTEE FLASHBACK DATABASE;";
        try {
            this.sql.quickSQL(conName, sqlCode);
        } catch (SQLException e) {
            final String errMessage;
            final AutoUpgException errAUException;
            // The ORA-38708 code in the driver message selects the space-related message key and
            // UPG2004. Any other SQL failure maps to GRP_CREATION_FAILED and UPG2000.
            if (e.getMessage().contains("ORA-38708")) {
                errMessage = "GRP_CREATION_FAILED_SPACE";
                errAUException = new UPG2004();
            } else {
                errMessage = "GRP_CREATION_FAILED";
                errAUException = new UPG2000();
            }
            logger.errorBoth(lang.entxt(errMessage, conName), e);
            logger.debug(lang.entxt("SQLEXCEPTION") + e.getMessage());
            updateDetails(lang.txt(errMessage, conName));
            addProgressEvent(ProgressStatus.ERROR, e.getMessage());
            throw errAUException;
        }

        logger.info(lang.entxt("GRP_ADD", grpName, getJob().getJobId()));
        // The name is recorded against the container only after the CREATE succeeded; dropGRP
        // removes it again through rmGrpName.
        addGrpName(conName, grpName);

        updateProgressPercentage(100);
        updateProgressStatusSuccess();
        logger.info(lang.entxt("GRP_CREATION_SUCCESSFUL", conName, grpName),
                lang.txt("GRP_CREATION_SUCCESSFUL", conName, grpName));
        updateDetails(lang.txt("GRP_CREATION_SUCCESSFUL"));
        logger.info(lang.entxt("STOP"));
    }

    private List<String> getGrps() {
        // Lists restore points oldest first, for the log line in restoreGRP only. On a SQL failure
        // an empty list is returned, so the restore continues.
        final String query = "select name from sys.v$restore_point order by time asc;";
        List<String> result = new ArrayList<>();
        try {
            result = this.sql.quickSQL(null, query);
        } catch (SQLException e) {
            logger.error(lang.entxt("SQLEXCEPTION"));
            logger.debug(e.getMessage());
        }
        return result;
    }

    /**
     * Restores to Guaranteed Restore Point.
     */
    void restoreGRP(String conName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("REST_GRPS_FOUND", getGrps().toString(), getJob().getJobId(),
                uc.getSID()));
        final String recoverSql = "flashback database to restore point " + grpName + ";";
        try {
            // isDbReadyToRestoreGrp reports a bad state by throwing UPG2003 rather than by
            // returning false.
            if (!isDbReadyToRestoreGrp(uc, conName))
                throw new UPG2002();
            // Passes an explicit limit of 60 * 60 * 1000 = 3,600,000, one hour in milliseconds,
            // instead of using the two-argument form called elsewhere.
            this.sql.quickSQL(conName, recoverSql, 60 * 60 * 1000L);
        } catch (SQLException e) {
            logger.error(lang.entxt("GRP_RECOVER_FAILED"), e, lang.txt("GRP_RECOVER_FAILED"));
            logger.debug(lang.entxt("GRP_RECOVER_FAILED"));
            throw new UPG2002(e);
        }
        logger.info(lang.entxt("GRP_RECOVER_SUCCESSFUL", conName, grpName),
                lang.txt("GRP_RECOVER_SUCCESSFUL", conName, grpName));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Checks if DB is ready to be restored.
     */
    private boolean isDbReadyToRestoreGrp(final UpgradeConfig uc, String conName)
            throws AutoUpgException {
        logger.info(lang.entxt("START"));

        // In a CDB only CDB$ROOT is accepted as the container. Any other name is rejected before
        // the database state is read.
        if (uc.isCdb() && !conName.equals("CDB$ROOT")) {
            throw new UPG2003();
        }

        Database database = Database.useSource(logger, uc, getJob().getStageName());
        DBStatus dbStatus = database.getDbStatus();
        // The database as a whole must be MOUNTED. Its state is read through the source home,
        // whichever home this instance's ExecuteSql uses.
        if (dbStatus != DBStatus.MOUNTED) {
            logger.warn(lang.entxt("GRP_RECOVER_INV_DB_SATE", conName),
                    lang.txt("GRP_RECOVER_INV_DB_SATE", conName));
            logger.debug(conName + " is not ready to recover");
            logger.info(lang.entxt("STOP"));
            throw new UPG2003();
        }

        // For a PDB or PDB$SEED container, the root must be READ_WRITE and the container MOUNTED.
        // A failure to read either status is reported as an invalid container.
        if (uc.isCdb() && (uc.isContainerPDB(conName, Stage.GRP) || conName.equals("PDB$SEED"))) {
            DBOpenMode rootStatus;
            DBStatus conStatus;
            try {
                rootStatus = database.getDbOpenMode();
                conStatus = database.getDbStatus(conName);
            } catch (AutoUpgException e) {
                logger.error(lang.entxt("INVALID_CONTAINER", conName),
                        lang.txt("INVALID_CONTAINER", conName));
                throw new UPG2003(e);
            }
            logger.debug("CDB$ROOT [" + rootStatus + "] " + conName + "[" + conStatus + "]");
            if (rootStatus != DBOpenMode.READ_WRITE || conStatus != DBStatus.MOUNTED) {
                logger.warn(lang.entxt("GRP_RECOVER_INV_SATE",
                        rootStatus, conName, conStatus));
                logger.info(lang.entxt("STOP"));
                throw new UPG2003();
            }
        }
        logger.info(lang.entxt("STOP"));
        return true;
    }

    /**
     * Drops the GRP with this "DROP RESTORE POINT {--GRP Name}" and deletes from
     * summary.
     */
    public boolean dropGRP(String conName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        conName = conName.toUpperCase();
        // The anonymous PL/SQL block swallows only SQLCODE -38780 and re-raises anything else, so
        // dropping an absent point succeeds. The trailing "/" ends the block in script form.
        final String sqlCode = String.join("\n",
                "BEGIN",
                "   EXECUTE IMMEDIATE 'DROP RESTORE POINT " + grpName + "';",
                "EXCEPTION WHEN OTHERS THEN",
                "   IF SQLCODE = -38780 THEN",
                "     NULL;-- RESTORE POINT DOES NOT EXIST.",
                "   ELSE",
                "     RAISE;",
                "   END IF;",
                "END;",
                "/");
        try {
            this.sql.quickSQL(conName, sqlCode);
        } catch (SQLException e) {
            logger.error(lang.entxt("GRP_REMOVAL_FAILED", conName, grpName), e,
                    lang.txt("GRP_REMOVAL_FAILED", conName, grpName));
            updateMessage(lang.txt("GRP_REMOVAL_FAILED", conName, grpName));
            throw new UPG2001(e);
        }

        // Runs only after the SQL succeeded, so the recorded name and the database stay
        // consistent.
        rmGrpName(conName);
        logger.info(lang.entxt("GRP_REMOVAL_SUCCESSFUL", conName, grpName),
                lang.txt("GRP_REMOVAL_SUCCESSFUL", conName, grpName));
        updateDetails(lang.txt("GRP_REMOVAL_SUCCESSFUL", conName, grpName));
        logger.info(lang.entxt("STOP"));
        return true;
    }

    /**
     * Check if DB is ready to create Rollback.
     */
    private boolean isDbReadyToCreateGrp(String conName) {
        if (!isDbInArchiveMode(conName))
            return false;
        // Both conditions must hold: archivelog mode, and at least one recovery file destination
        // with a non-null name.
        return isRecoveryFileDest(conName);
    }

    /**
     * @return true is DB is in Archivelog mode.
     */
    private boolean isDbInArchiveMode(String conName) {
        final String sqlCode = "select log_mode from sys.v$database;";

        final String log_mode = this.sql.simpleQueryNoError(conName, sqlCode);
        final boolean isRetStat;
        // A null result counts as not in archivelog mode, as does any mode string other than
        // exactly ARCHIVELOG.
        if (log_mode != null && log_mode.equals("ARCHIVELOG"))
            isRetStat = true;
        else {
            isRetStat = false;
            logger.error(lang.entxt("GRP_IS_NOT_READY_TO_BE_CREATED"),
                    lang.txt("GRP_IS_NOT_READY_TO_BE_CREATED"));
        }

        return isRetStat;
    }

    /**
     * Checks if there is a Recovery File Dest defined.
     *
     * @return true if it has a recoverd file dest.
     */
    private boolean isRecoveryFileDest(String conName) {
        final String recoveryFileDest = this.sql.simpleQueryNoError(conName,
                "select count(*) FROM SYS.V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;");
        final boolean isRetStat;
        // The count comes back as text. "0" or null means no destination; any other value, such as
        // "1", counts as defined.
        if (recoveryFileDest != null && !recoveryFileDest.equals("0")) {
            isRetStat = true;
        } else {
            logger.error(lang.entxt("GRP_NO_RECOVERY_FILE_DEST"),
                    lang.txt("GRP_NO_RECOVERY_FILE_DEST"));
            isRetStat = false;
        }

        return isRetStat;
    }

    /**
     * Stops SQL running through the executor that every method of this instance shares.
     */
    public void killSwitch() {
        this.sql.stopAllSql();
    }
}
