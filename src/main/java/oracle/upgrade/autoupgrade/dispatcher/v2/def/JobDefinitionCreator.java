/*
 * Supplies the per-stage actions and the shared Windows-service and database-restart helpers that
 * concrete definition builders use, leaving getDefinition to subclasses. Construction captures the
 * job's stage, the work option, the deploy mode and a target Database handle, and builds one
 * AutoUpgChecks object that the check and fixup actions share. getAction creates each stage's
 * action on first request and caches it, so repeated lookups for one stage return the same object.
 * The Windows helpers read the stored job definition to decide, from where the job resumed
 * relative to DRAIN, DBUPGRADE and NONCDBTOPDB, whether to start or create the service.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteCdbRootUpg;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteClonePDBRefresh;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDbChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDbUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDrain;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteFixups;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteGRP;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteNonCDBToPDB;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutePdbUpg;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutePostUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutePreupgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteSmartPostFx;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispUtils;
import oracle.upgrade.autoupgrade.sysupdates.DeploySystemUpdates;
import oracle.upgrade.autoupgrade.sysupdates.UpgradeSystemUpdates;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1401;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileReplicator;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.StageOrder;

public abstract class JobDefinitionCreator extends BackBone {

    protected final UpgradeConfig uc;
    protected final Job job;
    protected final int jobid;
    protected final WorkOption workOption;
    /**
     * Stage the job was at when this creator was built; windowServicesForDeploy compares it
     * against the definition's stage order.
     */
    private final Stage originalStage;
    /**
     * Read once from the Settings singleton at construction; it selects which system-updates
     * action SYSUPDATES gets.
     */
    private final DeployMode deployMode = Settings.getInstance().getDepMode();
    protected final UpgLogger logger;
    /**
     * Target database handle bound to the job's stage name at construction; windowsPreviousWork
     * deliberately builds its own handle for DBUPGRADE instead.
     */
    private final Database database;
    protected final Language lang = Language.getInstance();

    /**
     * Lazily filled cache holding at most one action per stage.
     */
    private final Map<Stage, AutoUpgAction> stageActionMap = new HashMap<>();

    /**
     * The one checks object passed to every ExecuteDbChecks and ExecuteFixups this creator builds,
     * so prechecks, postchecks and fixups share a single instance.
     */
    private final AutoUpgChecks dbChecks;

    public JobDefinitionCreator(UpgradeConfig uc, Job job, UpgLogger logger){
        super(job.getJobId());
        this.uc = uc;
        this.job = job;
        this.jobid = job.getJobId();
        this.workOption = uc.getWorkOption();
        this.originalStage = job.getStage();
        this.logger = logger;
        this.database = Database.useTarget(logger, uc, this.getJob().getStageName());
        this.dbChecks = new AutoUpgChecks(uc, logger, job.getJobId());
    }

    public abstract AutoUpgDefinition getDefinition();

    /**
     * Returns the action for a stage, building it on the first call from the stage and, for some
     * stages, the work option or deploy mode.
     */
    public AutoUpgAction getAction(Stage stage) {

        // A cached action is returned as is, so a second call for the same stage gets the object
        // built the first time.
        AutoUpgAction action = this.stageActionMap.get(stage);
        if (action != null) {
            return action;
        }

        AutoUpgAction newAction;

        switch (stage) {
            case CLONEPDB: 
                newAction = new ExecuteClonePDBRefresh(this.jobid, this.uc, this.logger);
                break;
            case GRP: 
                newAction = new ExecuteGRP(this.uc, this.logger, this.jobid);
                break;
            case PREUPGRADE:
                newAction = new ExecutePreupgrade(this.jobid, this.uc, this.logger);
                break;
            // Both checks stages share a class; the stage value is passed on so one constructor
            // call serves either.
            case PRECHECKS:
            case POSTCHECKS:
                newAction = new ExecuteDbChecks(this.uc, this.dbChecks, this.jobid, this.logger, stage);
                break;
            case PREFIXUPS:
                newAction = new ExecuteFixups(this.uc, this.dbChecks, this.jobid, this.logger, stage);
                break;
            case POSTFIXUPS:
                // With the proactiveFixups work option POSTFIXUPS runs ExecuteSmartPostFx; any
                // other option falls back to the generic fixups action.
                if(uc.getWorkOption() == WorkOption.proactiveFixups) {
                    newAction = new ExecuteSmartPostFx(uc, this.logger, this.jobid);
                }
                else {
                    newAction = new ExecuteFixups(this.uc, this.dbChecks, this.jobid, this.logger, stage);
                }
                break;
            case DRAIN:
                newAction = new ExecuteDrain(this.uc, this.logger, this.jobid);
                break;
            case DBUPGRADE: {
                // proactiveFixups swaps the regular upgrade action for ExecuteCdbRootUpg;
                // otherwise a fresh AutoUpgrade is built and wrapped.
                if(uc.getWorkOption() == WorkOption.proactiveFixups) { 
                    newAction = new ExecuteCdbRootUpg(this.uc, this.logger, this.jobid);
                } else {
                    final AutoUpgrade dbUpgrade = new AutoUpgrade(this.uc, this.logger, job.getJobId());
                    newAction = new ExecuteDbUpgrade(this.uc, this.jobid, this.logger, dbUpgrade);
                }
                break;
            }
            case POSTUPGRADE:
                newAction = new ExecutePostUpgrade(this.uc, this.logger, this.jobid);
                break;
            // NONCDBTOPDB and UNPLUGWORK share one class, told apart by the stage passed in.
            case NONCDBTOPDB:
            case UNPLUGWORK:
                newAction = new ExecuteNonCDBToPDB(this.uc, stage, this.logger, this.jobid);
                break;
            case SYSUPDATES:
                // Deploy mode DEPLOY picks DeploySystemUpdates; any other mode picks
                // UpgradeSystemUpdates.
                newAction = deployMode == DeployMode.DEPLOY ? new DeploySystemUpdates(this.uc, this.logger, this.jobid) : new UpgradeSystemUpdates(this.uc, this.logger, this.jobid);
                break;
                case PDBSUPG:
                    newAction = new ExecutePdbUpg(this.uc, this.logger, this.jobid);
                    break;
            // Any stage without a case, SETUP for example, throws IllegalArgumentException naming
            // the stage, and nothing is cached.
            default:
                throw new IllegalArgumentException(stage.name());

        }

        // Caching happens only after construction succeeds, so a constructor that throws leaves
        // the map unchanged and the next call tries again.
        this.stageActionMap.put(stage, newAction);
        return newAction;
    }

    /**
     * Logs, in English and the user's language, why no restoration is possible; it stays silent
     * when restoration is enabled and picks the SE message for Standard Edition databases.
     */
    protected void logNoRestorationMsg(){
        if (!this.uc.isRestoration()){
            if(this.uc.getDbEdition() == DbEdition.SE){
                logger.info(lang.entxt("RJ_JOB_DB_IS_SE", this.uc.getSID()), lang.txt("RJ_JOB_DB_IS_SE", this.uc.getSID()));
            }
            else{
                logger.info(lang.entxt("RJ_JOB_DB_NO_BACKUP", this.uc.getSID()), lang.txt("RJ_JOB_DB_NO_BACKUP", this.uc.getSID()));
            }
        }
    }

    /**
     * On Windows, brings the database service into the state the resumed stage expects; elsewhere,
     * or when resuming at SETUP, it only logs the stage.
     */
    protected void windowServicesForDeploy() throws AutoUpgException {
        logger.info(lang.entxt("JDC_WINDOW_SERVICES", originalStage));
        if (originalStage != Stage.SETUP && Constants.IS_WINDOWS) {

            // A missing job definition is treated as an illegal state rather than skipped.
            AutoUpgDefinition def = Utilities.getJobDefinition(this.getJob()).orElseThrow(IllegalStateException::new);
            final boolean beforeDrain = Utilities.getStageOrder(def, originalStage, Stage.DRAIN) == StageOrder.BEFORE;
            final boolean upgradeOrAfter = Utilities.getStageOrder(def, originalStage, Stage.DBUPGRADE).isSameOrAfter();
            final boolean beforeNoncdb = Utilities.getStageOrder(def, originalStage, Stage.NONCDBTOPDB) ==  StageOrder.BEFORE;

            // beforeDrain is tested first, so a stage ahead of DRAIN always starts the service
            // even if the later condition would also hold.
            if (beforeDrain) {
                // stage before drain, start the windows service
                DispUtils.startWindowsService(this.database, this.uc, this.logger, this.getJob().getJobId());
            } else if (upgradeOrAfter && beforeNoncdb && uc.getWorkOption().requiresUpgradeService()) {
                // create the upgrade service from dbupgrade on and before noncdbtopdb
                DispUtils.createWindowsService(database, uc, logger, this.getJob().getJobId());
            }
        }
    }

    /**
     * Must run in this order: write the during-upgrade pfile, swap the Windows service by stopping
     * and recreating it, then open the database for upgrade with that pfile.
     */
    protected void windowsPreviousWork() throws AutoUpgException {
        // The replicator writes the pfile to the during-upgrade location and returns its path,
        // which is logged and later used to open the database.
        PFileReplicator replicator = PFileReplicator.newInstance(this.uc, logger, PFileLocation.getDuringPFileLocation(this.uc));
        String duringPfile = replicator.createPFile();
        logger.info(lang.entxt("PFILE_CREATION", duringPfile));

        DispUtils.stopWindowsService(this.database, this.uc, this.logger, this.getJob().getJobId());
        DispUtils.createWindowsService(this.database, this.uc, this.logger, this.getJob().getJobId());

        // A fresh handle bound to DBUPGRADE shadows the field for this open only.
        Database database = Database.useTarget(this.logger, this.uc, Stage.DBUPGRADE.name());
        database.dbOpenForUpgrade(duringPfile);
    }

    /**
     * Reopens after the upgrade, either the database in restricted mode with the during-upgrade
     * pfile or every PDB in the config; a nonzero status logs the failure, records an error
     * pointing at the user log, and throws UPG1401.
     */
    protected void restartDBInNormalModeAfterUpgradeWithDuringPFile() throws AutoUpgException {

        updateMessage(lang.entxt("RESTARTING_DB"));
        int retStat;
        // Without plug-in-before-upgrade the target itself is reopened; with it, the target CDB
        // opens each configured PDB as OPEN with RESTRICTED login.
        if (!this.uc.getWorkOption().pluginBeforeUpgrade()) {
            // Path is the DBUPGRADE directory, the file separator, then the DURING_UPGRADE prefix
            // followed by catctl.ora.
            String duringUpgradePfile = this.uc.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
            retStat = database.dbOpenRestricted(duringUpgradePfile);
        } else {
            Database db = Database.useTargetCDB(logger, this.uc, Stage.DBUPGRADE.name());
            retStat = db.openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.RESTRICTED);
        }

        // Lowercased SID is used only in the log messages.
        String dbName = this.uc.getSID().toLowerCase();
        // Only a status of exactly 0 counts as success; any other value takes the error path.
        if (retStat == 0) {
            String msgeng = lang.entxt("DBOPEN_UPGRADE_OKAY", dbName);
            logger.info(msgeng);
        } else {
            logger.error(lang.entxt("DBOPEN_FAILED", dbName, ""), lang.txt("DBOPEN_FAILED", dbName, ""));

            // User log path is the job directory, then autoupgrade_ plus the job's log extension
            // plus _user.log, shown to the user as where to look.
            String dispUserLog = this.uc.path(Directories.JOB_DIRECTORY.name()) + Constants.FILE_SEP + "autoupgrade_" + this.getJob().getLogExtension() + "_user.log";
            updateProgressStatusError("", lang.txt("DEPLOYUPG_REASON", dispUserLog), lang.txt("MANUAL"), lang.txt("RETURN_ERROR"), false, "");
            throw new UPG1401();
        }
    }
}
