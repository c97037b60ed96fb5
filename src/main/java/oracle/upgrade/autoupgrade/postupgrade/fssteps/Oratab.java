/*
 * Edits the host's oratab file as a post-upgrade step, either rewriting the source entry (REPLACE)
 * or deleting it (REMOVE), depending on which factory created the step. Each edit builds a file
 * orchestrator from four parts: a validator, a terraformer, a content updater chosen by the edit
 * type, and a flusher. Local and cluster variants of these parts are both handed to
 * FsStepsUtils.execute as callbacks. The per-node statusMap and exceptionMap are shared with the
 * orchestrator and FsStepsUtils, and they feed the detail messages. The step logs to its own
 * oratab.log as well as to the stage logger.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable.OratabRemove;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable.OratabReplace;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalFlusher;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterAtomicTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.Updatable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterFileEditValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalFileEditValidator;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.EditType;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class Oratab extends BackBone implements PostUpgradeStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final EditType editType;
    private final String oratabName = "oratab";
    private final Path oratabDirectory;
    private final String fileName;
    private final UpgLogger stageLogger;
    /**
     * Keyed by node name and seeded by FsStepsUtils.initStatusMap in the constructor, so
     * getDetails can report every node even before executeStep has run.
     */
    protected final Map<String, PostActions.PostStatus> statusMap = new HashMap<>();
    /**
     * Keyed like statusMap and passed into each orchestrator, so per-node failures recorded during
     * an edit are evaluated together with any failure caught in executeStep.
     */
    protected final Map<String, Exception> exceptionMap = new HashMap<>();

    /**
     * The logger argument becomes stageLogger; this.logger is a separate, non-shared logger that
     * writes oratab.log under the postupgrade directory for this SID.
     */
    private Oratab(int jobId, final UpgradeConfig uc, final UpgLogger logger, final EditType editType) {
        super(jobId);
        this.uc = uc;
        this.stageLogger = logger;
        String appenderName = "oratab.log";
        String logsBase = uc.path(Directories.POSTUPGRADE_DIR.name());
        this.logger = Utilities.createNonSharedLogger(logsBase, appenderName, uc.getSID());
        this.editType = editType;

        // The oratab location depends on the OS: /var/opt/oracle on Solaris and /etc everywhere
        // else.
        if (Constants.IS_SOLARIS) {
            this.oratabDirectory = Paths.get("/var", "opt", "oracle");
        } else {
            this.oratabDirectory = Paths.get("/etc");
        }
        FsStepsUtils.initStatusMap(uc, this.statusMap);
        // Resolves to the full path used by the local validator, for example /etc/oratab on Linux.
        fileName = oratabDirectory.resolve(oratabName).toString();
    }

    /**
     * Initialize this class, in practice it will suffice to create a new instance
     *
     * @param jobId  Current job being executed
     * @param upgcfg Upgrade configuration
     * @param logger Logger where to write
     * @return returns the instance to be executed
     */
    public static Oratab replaceSourceWithTarget(final int jobId,
                                                 final UpgradeConfig upgcfg,
                                                 final UpgLogger logger) {
        return new Oratab(jobId, upgcfg, logger, EditType.REPLACE);
    }

    public static Oratab removeSourceEntry(final int jobId,
                                           final UpgradeConfig upgcfg,
                                           final UpgLogger logger) {
        return new Oratab(jobId, upgcfg, logger, EditType.REMOVE);
    }

    /**
     * REPLACE selects OratabReplace; any other edit type, which the factories limit to REMOVE,
     * selects OratabRemove.
     */
    private Updatable getUpdateInstance(final Instance instance) {
        if (this.editType == EditType.REPLACE) {
            return new OratabReplace(logger, uc, instance, getJob());
        } else {
            return new OratabRemove(logger, uc, instance, getJob());
        }
    }

    /**
     * The validator checks the file for the given instance's name, while the flusher is built with
     * the configuration's instance name.
     */
    private void copyFileToTargetLocal(final Instance instance) {
        this.logger.infoBoth("START");
        final Orchestrable orchestrator = FsOrchestratorBuilder.newFileEditBuilder()
                .exceptionsMap(this.exceptionMap)
                .validator(new LocalFileEditValidator(fileName, this.logger, instance.getInstanceName()))
                .terraformer(new LocalTerraformer(uc, this.logger, oratabName))
                .contentUpdater(getUpdateInstance(instance))
                .fsReplacer(new LocalFlusher(this.logger, uc.getInstanceName()))
                .build();
        orchestrator.processFile();
        this.logger.infoBoth("END");
    }

    /**
     * Unlike the local path, the validator, terraformer and flusher each receive the whole
     * Instance. The file path is recomputed here with the same value as the fileName field.
     */
    private void copyFileToTargetRemote(final Instance instance) {
        this.logger.infoBoth("START");
        String fileName = oratabDirectory.resolve(oratabName).toString();

        final Orchestrable orchestrator = FsOrchestratorBuilder.newFileEditBuilder()
                .exceptionsMap(this.exceptionMap)
                .validator(new ClusterFileEditValidator(fileName, this.logger, instance))
                .terraformer(new ClusterAtomicTerraformer(this.uc, this.logger, oratabName, instance))
                .contentUpdater(this.getUpdateInstance(instance))
                .fsReplacer(new ClusterFlusher(this.logger, instance))
                .build();

        orchestrator.processFile();
        this.logger.infoBoth("END");
    }

    @Override
    public void executeStep() {
        this.logger.info(this.lang.entxt("START"));
        this.stageLogger.info(this.lang.entxt("START"));
        // On Windows the method returns before the try block, so the notification, exception
        // evaluation and END logging in the finally block do not run.
        if(Constants.IS_WINDOWS) {
            return;
        }
        try {
            // Locking on AutoUpgMain.class serialises this edit with any other code in the process
            // that locks the same class, so jobs do not edit the host-wide oratab at the same
            // time.
            synchronized (AutoUpgMain.class) {
                FsStepsUtils.execute(this.uc, this.logger, this.getJob(), this.oratabName, this::copyFileToTargetLocal, this::copyFileToTargetRemote);
            }
        } catch (Exception e) {
            this.logger.errorBoth(e.getMessage(), e);
            for (String node : this.statusMap.keySet()) {
                this.exceptionMap.putIfAbsent(node, e);
            }
        } finally {
            // Runs on success and failure alike: observers are notified, the collected exceptions
            // are evaluated against the status map, and the private logger is stopped last.
            setChangedAndNotify();
            FsStepsUtils.evaluateExceptions(this.uc, this.statusMap, this.exceptionMap);
            this.logger.info(this.lang.entxt("END"));
            this.stageLogger.info(this.lang.entxt("END"));
            this.logger.stopLogger();
        }
    }

    /**
     * Returns a message with a high level summary of this step
     *
     * @return message in the language of the request
     */
    @Override
    public String getMessage() {
        return this.lang.txt("NETWORKFILES_MSG");
    }

    /**
     * Returns a message with the details of this step,
     * identifying every node and result
     *
     * @return message in the language of the request
     */
    @Override
    public String getDetails() {
        // Uses the translated text lookup, while getENDetails passes the English lookup to the
        // same formatter.
        return FsStepsUtils.getLangDetails(this.lang::txt, this.statusMap, this.exceptionMap, this.uc);
    }

    /**
     * Returns a message with the details of this step,
     * identifying every node and result
     *
     * @return message in EN language
     */
    @Override
    public String getENDetails() {
        return FsStepsUtils.getLangDetails(this.lang::entxt, this.statusMap, this.exceptionMap, this.uc);
    }
}
