/*
 * Base for post-upgrade steps that move or merge one network file on each RAC node. The
 * constructor resolves the source and target directories, opens a log for that file and marks
 * every node PENDING. executeStep passes the two copy methods that subclasses implement to
 * FsStepsUtils.execute, which picks one per node. Failures collected in exceptionMap decide each
 * node's final status, and getDetails and getENDetails turn both maps into one report line per
 * node.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Abstract class representing a generic step for handling network related
 * files on RAC systems.
 *
 */
public abstract class AbstractFSStep extends BackBone implements PostUpgradeStep {

    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    protected final UpgLogger logger;
    protected final UpgLogger stageLogger;
    /**
     * Keyed by instance name; set to PENDING in the constructor and rewritten to SUCCESS or
     * FAILURE when executeStep ends.
     */
    protected final Map<String, PostActions.PostStatus> statusMap = new HashMap<>();
    /**
     * Given to the orchestrators that subclasses build; any instance name present as a key after
     * execution marks that node FAILURE.
     */
    protected final Map<String, Exception> exceptionMap = new HashMap<>();
    protected final Path sourceFstabDir;
    protected final Path targetFstabDir;
    protected final NetworkFile networkFile;

    public AbstractFSStep(UpgradeConfig uc, UpgLogger logger, int jobId, NetworkFile networkFile, String subDir, String sourceDir, String targetDir) {
        setJobId(jobId);
        this.uc = uc;
        this.stageLogger = logger;
        this.networkFile = networkFile;

        // With subDir "dbs" the directories become <sourceDir>/dbs and <targetDir>/dbs; with null
        // they are the given directories.
        if (subDir != null) {
            this.sourceFstabDir = Paths.get(sourceDir, subDir);
            this.targetFstabDir = Paths.get(targetDir, subDir);
        } else {
            this.sourceFstabDir = Paths.get(sourceDir);
            this.targetFstabDir = Paths.get(targetDir);
        }

        // NetworkFile.LISTENER gives "listener.log"; Locale.ENGLISH keeps the lowercasing
        // independent of the default locale.
        String appenderName = networkFile.name().toLowerCase(Locale.ENGLISH) + ".log";
        String logsBase = uc.path(Directories.POSTUPGRADE_DIR.name());
        this.logger = Utilities.createNonSharedLogger(logsBase, appenderName, uc.getSID());

        FsStepsUtils.initStatusMap(uc, statusMap);
    }

    public AbstractFSStep(UpgradeConfig uc, UpgLogger logger, int jobId, NetworkFile networkFile, String sourceDir, String targetDir) {
        this(uc, logger, jobId, networkFile, null, sourceDir, targetDir);
    }

    public abstract void copyFileToTargetLocal(Instance node);

    public abstract void copyFileToTargetRemote(Instance node);

    @Override
    public void executeStep() {
        // Locking on the AutoUpgMain class keeps any two of these steps from running their file
        // work at the same time.
        synchronized (AutoUpgMain.class) {
            try {
                logger.info(lang.entxt("START"));
                stageLogger.info(lang.entxt("START"));

                FsStepsUtils.execute(uc, this.logger, this.getJob(), this.networkFile.val(), this::copyFileToTargetLocal, this::copyFileToTargetRemote);

                logger.info(lang.entxt("END"));
                stageLogger.info(lang.entxt("END"));
            } catch (Exception e) {
                logger.errorBoth(e.getMessage(), e);
                // An exception that escapes execution is charged to every node that has none of
                // its own yet, so all of them end as FAILURE.
                for (String node : statusMap.keySet()) {
                    exceptionMap.putIfAbsent(node, e);
                }
            } finally {
                setChangedAndNotify();
                // Replaces each PENDING status with FAILURE or SUCCESS, depending only on whether
                // exceptionMap holds that instance name.
                FsStepsUtils.evaluateExceptions(uc, statusMap, exceptionMap);
                logger.stopLogger();
            }
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("NETWORKFILES_MSG");
    }

    @Override
    public String getDetails() {
        return FsStepsUtils.getLangDetails(lang::txt, statusMap, exceptionMap, uc);
    }

    @Override
    public String getENDetails() {
        return FsStepsUtils.getLangDetails(lang::entxt, statusMap, exceptionMap, uc);
    }

}
