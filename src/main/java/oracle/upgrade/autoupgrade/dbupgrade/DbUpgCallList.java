/*
 * Builds the list of per-PDB upgrade tasks for one upgrade level. createPdbUpgradeList walks the
 * PDB names configured for the DBUPGRADE stage and skips any PDB that has a success marker file.
 * For every other PDB it calls a level-specific helper, which asks Database whether the PDB
 * qualifies and appends a PdbThreads task. For levels TWO and THREE the helper first opens the
 * application root through DbUpgOpen and then adds a task for each clone PDB it reports. The
 * message fields are instance state shared by the public method and the helpers; failures are
 * logged, reported to progress status and rethrown as AutoUpgException.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1412;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * create list of PDB to upgrade and display list
 */
public final class DbUpgCallList  extends BackBone{
    /** To get the resources for the Messages in proper language **/
    private final Language lang = Language.getInstance();

    /**
     * Per-call message state (English text, localized text, raw SQL detail and the thrown text),
     * written by createPdbUpgradeList and the level helpers and read in its finally block.
     */
    private String msgeng = "";
    private String msgloc = "";
    private String msgerr = "";
    private String errorMessage = "";
    /**
     * Set just before an error is thrown so the finally block knows to report the failure to
     * progress status; it stays false on normal iterations.
     */
    private boolean isException = false;

    /**
     * Queried once per PDB to decide whether it qualifies for the current level.
     */
    private final Database database;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    /**
     * Used only on the level TWO and THREE path, to open the application root before its clones
     * are looked up.
     */
    private final DbUpgOpen dbUpgOpen;
    private final String stageName;
    /**
     * Handed unchanged to every PdbThreads task created here.
     */
    private final DbUpgThreads dbUpgThreads;

    /**
     * Constructor
     * @param database
     * @param upgCfg
     * @param logger
     * @param jobId
     * @param dbUpgOpen
     * @param stageName
     * @param dbUpgThreads
     */
    public DbUpgCallList(final Database database, final UpgradeConfig upgCfg, final UpgLogger logger,
            final int jobId, final DbUpgOpen dbUpgOpen, final String stageName, final DbUpgThreads dbUpgThreads) {
        this.database = database;
        this.upgCfg = upgCfg;
        this.logger = logger;
        setJobId(jobId);
        this.dbUpgOpen = dbUpgOpen;
        this.stageName = stageName;
        this.dbUpgThreads = dbUpgThreads;
    }

    /**
     * query PDB one by one and add upgrade required PDB to the list
     * level for  a PDB is done by query PDB for upgrade level
     * @param upgradeLevel
     * @param dbUpgUtils
     * @return
     * @throws AutoUpgException
     */
    public List<Callable<Integer>> createPdbUpgradeList(final UpgradeLevel upgradeLevel, final DbUpgUtils dbUpgUtils)
            throws AutoUpgException {

        // These fields outlive a call, so they are cleared first; otherwise an isException left
        // over from an earlier failed call would make the finally block report an error for the
        // next call's first PDB.
        msgeng = "";
        msgloc = "";
        msgerr = "";
        errorMessage = "";
        isException = false;
        this.logger.info(this.lang.entxt("START"));
        // Comes back empty when no PDBs are configured or every one is skipped or does not
        // qualify.
        final List<Callable<Integer>> pdbUpgTasks = new ArrayList<>();
        for (String pdb : this.upgCfg.getPdbNamesList(Stage.DBUPGRADE)) {

            // The marker name is getSuccessFailureName(pdb, dbName) plus ".success"; if that file
            // exists the PDB is logged as removed and gets no task.
            final String successFileName = dbUpgUtils.getSuccessFailureName(pdb, this.upgCfg.getDbName()) + ".success";
            final File successFile = new File(successFileName);
            if (successFile.exists()) {
                this.logger.info(this.lang.entxt("PDB_REMOVED", pdb),
                        this.lang.txt("PDB_REMOVED", pdb));
                continue;
            }
            this.logger.info(this.lang.entxt("DUCL_M1", pdb));
            try {
                switch (upgradeLevel) {
                    case ONE:
                        processPdbsLevel1(pdb, pdbUpgTasks, upgradeLevel);
                        break;
                    case TWO:
                    case THREE:
                        processPdbsLevel2And3(pdb, pdbUpgTasks, upgradeLevel);
                        break;
                    case FOUR:
                        processPdbsLevel4(pdb, pdbUpgTasks, upgradeLevel);
                      break;
                    default:
                          // This should never be the case. We will never reach this point.
                        isException = true;
                        msgeng = this.lang.entxt("INVALID_VALUE", this.upgCfg.getDbName(),
                                upgradeLevel.name());
                        msgloc = this.lang.txt("INVALID_VALUE", this.upgCfg.getDbName(),
                                upgradeLevel.name());
                        // The thrown text is the UPG1412 error string, a '#', then the localized
                        // message.
                        errorMessage = (new UPG1412()).getError() + "#" + msgloc;
                        this.logger.error(msgeng, msgloc);
                        throw new AutoUpgException(errorMessage);
                }

            } catch (SQLException e) {
                isException = true;
                msgeng = this.lang.entxt("DBAPP_QUERY_FAILED", pdb);
                msgloc = this.lang.txt("DBAPP_QUERY_FAILED", pdb);
                errorMessage = (new UPG1412()).getError() + "#" + msgloc;
                this.logger.error(msgeng, e, msgloc);

                // The driver message is preferred; when it is null or empty the stack trace is
                // used instead, so the appended detail is never blank.
                if (e.getMessage() != null && !e.getMessage().equals("")) {
                    msgerr = e.getMessage();
                } else {
                    msgerr = Arrays.toString(e.getStackTrace());
                }

                errorMessage = errorMessage + " " + msgerr;
                throw new AutoUpgException(errorMessage);
            } catch (AutoUpgException e) {
                // Exceptions from openAppRoot or the default branch pass through unchanged;
                // openAppRoot has already reported its own SQL failure to progress status, and
                // isException is still false here, so the finally block does not report it a
                // second time.
                throw e;
            } finally{
                // The finally block runs once per PDB, so START is logged once per call while STOP
                // is logged after every PDB; on failure it reports once and then the exception
                // ends the loop.
                if (isException) {
                    updateProgressStatusError(msgloc, this.lang.txt("NONE"), this.lang.txt("MANUAL"), this.lang.txt("NONE"), true, msgerr);
                }
                this.logger.info(this.lang.entxt("STOP"));
            }
        }
        return pdbUpgTasks;
    }

    /**
     * Adds threads for level 1
     * @param pdb
     * @param pdbUpgTasks
     * @param upgradeLevel
     * @throws SQLException
     */
    private void processPdbsLevel1(
        final String pdb,
        final List<Callable<Integer>> pdbUpgTasks,
        final UpgradeLevel upgradeLevel) throws SQLException{
        // A qualifying level-1 PDB gets exactly one task, for itself.
        if (this.database.isLevel1(pdb)) {
            msgeng = this.lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdb);
            this.logger.info(msgeng);
            pdbUpgTasks.add(new PdbThreads(this.dbUpgThreads, pdb,
                    this.upgCfg, this.logger, upgradeLevel));
        } else {
            msgeng = this.lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdb);
            this.logger.info(msgeng);
        }
    }
    /**
     * Adds threads for level 2 and 3
     * @param pdb
     * @param pdbUpgTasks
     * @param upgradeLevel
     * @throws AutoUpgException
     * @throws SQLException
     */
    private void processPdbsLevel2And3(
            final String pdb,
            final List<Callable<Integer>> pdbUpgTasks,
            final UpgradeLevel upgradeLevel) throws AutoUpgException, SQLException{
        // open application root (need to open all PDB for upgrade)
        this.dbUpgOpen.openAppRoot(this.database, pdb, upgradeLevel);
        // add clone PDB for application root and mark it for upgrade
        final String AppRootClonePdbs = this.database.isLevel2or3(pdb);
        // A null result means there are no clones to upgrade at this level, so the PDB is only
        // logged as skipped.
        if (AppRootClonePdbs != null) {
            // Tasks go to the clone names, not to the PDB queried. For example "P1,,P2" splits
            // into "P1", "" and "P2"; the empty entry is dropped below, which leaves two tasks.
            final String[] pdbNames = AppRootClonePdbs.split(",");
            for (String pdbName : pdbNames) {
                if (pdbName != null && !pdbName.equals("")) {
                    msgeng = this.lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdbName);
                    this.logger.info(msgeng);
                    pdbUpgTasks.add(new PdbThreads(this.dbUpgThreads,
                            pdbName, this.upgCfg, this.logger, upgradeLevel));
                }
            }
        } else {
            msgeng = this.lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdb);
            this.logger.info(msgeng);
        }
    }
    /**
     * Adds threads for level 4
     * @param pdb
     * @param pdbUpgTasks
     * @param upgradeLevel
     * @throws SQLException
     */
    private void processPdbsLevel4(
        final String pdb,
        final List<Callable<Integer>> pdbUpgTasks,
        final UpgradeLevel upgradeLevel) throws SQLException{
        // Same pattern as level 1: a qualifying PDB gets one task, for itself.
        if (this.database.isLevel4(pdb)){
                msgeng = this.lang.entxt("UPGRADE_LEVEL_ADDED",
                        upgradeLevel.name(), pdb);
                this.logger.info(msgeng);
                pdbUpgTasks.add(new PdbThreads(this.dbUpgThreads,
                pdb, this.upgCfg, this.logger, upgradeLevel));
        } else {
            msgeng = this.lang.entxt("UPGRADE_LEVEL_SKIPPED",
                    upgradeLevel.name(), pdb);
            this.logger.info(msgeng);
        }
    }
}
