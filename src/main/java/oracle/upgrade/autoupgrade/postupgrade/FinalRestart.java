/*
 * Post-upgrade step that restarts the database at the end of the job. It uses one set of message
 * keys and exception type for in-place upgrades and another set for the other work options. The
 * constructor fixes that choice in msgMap and excSupplier, executeStep decides whether a restart
 * is needed, and restart runs it through a Database bound to the job's stage. restartStatus and
 * restartException hold the outcome for getDetails and getENDetails, which format the chosen
 * DETAILS key.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1516;
import oracle.upgrade.autoupgrade.utils.errors.UPG1523;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class FinalRestart extends BackBone implements PostUpgradeStep {

    private final Language lang;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    /**
     * Maps each message role to a language key. It is filled once in the constructor, so later
     * methods never re-check the work option.
     */
    private final Map<MsgKey, String> msgMap;
    /**
     * Builds the exception thrown when the restart fails: UPG1516 for in-place upgrades, UPG1523
     * otherwise.
     */
    private final Supplier<AutoUpgException> excSupplier;
    private final Database db;
    private final Stage stage;

    private enum MsgKey {
        START, FAIL, SUCCESS, MSG, DETAILS
    }

    private PostActions.PostStatus restartStatus;
    private AutoUpgException restartException;

    public FinalRestart(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        this.lang = Language.getInstance();
        this.msgMap = new HashMap<>();
        this.restartStatus = PostActions.PostStatus.PENDING;
        // Must run before getJob, so that the stage below comes from this job.
        setJobId(jobId);
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.stage = this.getJob().getStage();
        // The Database is built for the job's stage, and restartDB later receives the same stage.
        this.db = Database.useSmartDB(logger, upgcfg, stage);

        if (upgcfg.getWorkOption().isInPlaceUpgrade()) {
            msgMap.put(MsgKey.START, "FINAL_RESTART_START");
            msgMap.put(MsgKey.SUCCESS, "FINAL_RESTART_SUCCESS");
            msgMap.put(MsgKey.FAIL, "FINAL_RESTART_FAIL");
            msgMap.put(MsgKey.MSG, "FINAL_RESTART_MSG");
            msgMap.put(MsgKey.DETAILS, "FINAL_RESTART_DETAILS");
            excSupplier = UPG1516::new;
        } else {
            msgMap.put(MsgKey.START, "FINAL_PDB_RESTART_START");
            msgMap.put(MsgKey.SUCCESS, "FINAL_PDB_RESTART_SUCCESS");
            msgMap.put(MsgKey.FAIL, "FINAL_PDB_RESTART_FAIL");
            msgMap.put(MsgKey.MSG, "FINAL_PDB_RESTART_MSG");
            msgMap.put(MsgKey.DETAILS, "FINAL_PDB_RESTART_DETAILS");
            excSupplier = UPG1523::new;
        }

    }

    @Override
    public void executeStep() throws AutoUpgException {
        // The skips apply only to in-place upgrades; every other work option always restarts.
        if (upgcfg.getWorkOption().isInPlaceUpgrade()) {
            // On Windows an in-place upgrade reports success without restarting.
            if (Constants.IS_WINDOWS) {
                restartStatus = PostActions.PostStatus.SUCCESS;
                return;
            }
            // skip the step for databases registered as clusterware resources
            if (upgcfg.getRACInfo().isClusterwareResource()) {
                logger.info(lang.txt("RAC_NOT_RESTART"));
                StdUtil.println(lang.txt("RAC_NOT_RESTART"));
                restartStatus = PostActions.PostStatus.SUCCESS;
                return;
            }
        }
        restart();
    }

    private void restart() throws AutoUpgException {
        final String dbname = upgcfg.getSID();
        try {
            logger.info(lang.entxt(msgMap.get(MsgKey.START), dbname));
            db.restartDB(stage);
        } catch (AutoUpgException e) {
            // Logs the failure with its cause, then throws a new exception from excSupplier. The
            // caught exception is not passed into it, so only the log keeps the cause.
            logger.error(lang.entxt(msgMap.get(MsgKey.FAIL), dbname), e, lang.txt(msgMap.get(MsgKey.FAIL), dbname));
            restartStatus = PostActions.PostStatus.FAILURE;
            restartException = excSupplier.get();
            throw restartException;
        }
        logger.info(lang.entxt(msgMap.get(MsgKey.SUCCESS), dbname), lang.txt(msgMap.get(MsgKey.SUCCESS), dbname));
        restartStatus = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public String getMessage() {
        return lang.txt(msgMap.get(MsgKey.MSG));
    }

    @Override
    public String getDetails() {
        // restartException is set together with FAILURE, so toString runs only when it exists.
        String exceptionDetails = restartStatus == PostActions.PostStatus.FAILURE ? restartException.toString() : lang.txt("NONE");
        return lang.txt(msgMap.get(MsgKey.DETAILS), upgcfg.getDbName(), lang.txt(restartStatus.name()), exceptionDetails);
    }

    @Override
    public String getENDetails() {
        String exceptionDetails = restartStatus == PostActions.PostStatus.FAILURE ? restartException.toString() : lang.entxt("NONE");
        return lang.entxt(msgMap.get(MsgKey.DETAILS), upgcfg.getDbName(), lang.entxt(restartStatus.name()), exceptionDetails);
    }
}
