/*
 * Copies the database password file from the source Oracle base config directory to the target one
 * as a drain step. It copies once per cluster node, or only once when the target base config is
 * shared. For each node it builds an atomic-move orchestrator from a validator, a terraformer and
 * an undo-tracking replacer, choosing the local or cluster flavour by whether the node is this
 * one. All of them report into the shared exceptionMap, which succeedOrDie checks after each file.
 * Detailed progress goes to a dedicated log under DRAIN_DIR, and only START and END go to the
 * stage logger.
 */
package oracle.upgrade.autoupgrade.drain;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterAtomicTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterAtomicMoveValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalAtomicMoveValidator;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1512;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class PasswordFileCopy extends BackBone implements DrainStep {

    private final Language lang = Language.getInstance();
    /**
     * Shared by every orchestrator built here and never cleared, so an entry recorded for any node
     * makes succeedOrDie throw.
     */
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private final Path sourceDir;
    private final Path targetDir;
    private final String globalPasswordFileName;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final UpgLogger stageLogger;

    public PasswordFileCopy(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        String logsBase = uc.path(Directories.DRAIN_DIR.name());
        this.globalPasswordFileName = DrainUtils.getPasswordFileName(uc);
        // The log is named after the database-level password file in lower case; for example
        // orapwORCL gives orapworcl.log in DRAIN_DIR.
        String logName = this.globalPasswordFileName
                .toLowerCase(Locale.ENGLISH) + ".log";
        this.logger = Utilities.createNonSharedLogger(
                logsBase, logName, uc.getSID());
        this.stageLogger = logger;
        // The source and target directories are <base config>/dbs, or <base config>/database on
        // Windows.
        this.sourceDir = Paths.get(uc.getSourceOracleBaseConfig(),
                DrainUtils.getPasswordFileDirectorySuffix());
        this.targetDir = Paths.get(uc.getTargetOracleBaseConfig(),
                DrainUtils.getPasswordFileDirectorySuffix());
    }
    
    private void copyPasswordFileLocally(Instance instance) throws AutoUpgException {
        logger.infoBoth("START");
        String localPasswordFile = DrainUtils.getPasswordFileName(instance);
        // The local flavour is given the configured instance name and the current job for undo
        // tracking, so the replaced file shows up in the undo summary that executeStep logs.
        Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new LocalAtomicMoveValidator(uc,
                        logger, sourceDir, targetDir, localPasswordFile))
                .terraformer(new LocalTerraformer(uc,
                        logger, localPasswordFile))
                .fsReplacer(LocalReplacer.newInstanceWithUndoTracking(logger,
                        uc.getInstanceName(), getJob(), localPasswordFile))
                .build();
        orchestrator.processFile();
        succeedOrDie();
        logger.infoBoth("PASSWORD_FILE_COPY_SUCCEED");
        logger.infoBoth("END");
    }
    
    private void copyPasswordFileOuterNode(Instance instance) throws AutoUpgException {
        logger.infoBoth("START");
        String localPasswordFile = DrainUtils.getPasswordFileName(instance);
        // Cluster flavour: the validator, terraformer and replacer receive the remote Instance in
        // place of the configuration's instance name.
        Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder()
                .exceptionsMap(exceptionMap)
                .validator(new ClusterAtomicMoveValidator(logger,
                        sourceDir, targetDir, localPasswordFile, instance))
                .terraformer(new ClusterAtomicTerraformer(uc, logger, localPasswordFile, instance))
                .fsReplacer(ClusterReplacer.newInstanceWithUndoTracking(
                        logger, instance, getJob(), localPasswordFile))
                .build();
        orchestrator.processFile();
        succeedOrDie();
        logger.infoBoth("PASSWORD_FILE_COPY_SUCCEED");
        logger.infoBoth("END");
    }
    
    /**
     * Throws on the first recorded failure, so only one exception is logged and raised as UPG1512.
     * An empty map returns normally.
     */
    private void succeedOrDie() throws AutoUpgException {
        for (Iterator<Map.Entry<String, Exception>> iterator
                = exceptionMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Exception> e = iterator.next();
            logger.errorBoth("PASSWORD_FILE_COPY_FAIL");
            logger.errorBoth("IOEXCEPTION_ERROR", e.getValue());
            throw new UPG1512(e.getValue());
        }
    }
    
    @Override
    public void executeStep() throws AutoUpgException {
        // The finally block stops the dedicated logger on every exit, including the early returns
        // and thrown errors.
        try {
        logger.info(lang.entxt("START"));
        stageLogger.info(lang.entxt("START"));
        // With unplug-based work options the password file is left alone and the step ends at
        // once.
        if (uc.getWorkOption() == WorkOption.unplugPlug
                || uc.getWorkOption() == WorkOption.unplugRelocate) {
            return;
        }
        // When the RAC information already reports a password file, no copy is made.
        if (uc.getRACInfo().getPwFile().isPresent()) {
            logger.infoBoth("PFC_M1");
            return;
        } else {
            logger.infoBoth("PFC_M2");
        }
        for (Instance instance : uc.getRACInfo().getNodes()) {
            // isLocalNode is checked against this job's SID to choose between the local copy and
            // the cluster copy.
            if (instance.isLocalNode(uc.getSID())) {
                copyPasswordFileLocally(instance);
            } else {
                copyPasswordFileOuterNode(instance);
            }
            // With a shared target base config one copy serves every node, so the loop stops after
            // the first node it processes.
            if (uc.isTargetBaseConfigShared()) {
                logger.info(lang.entxt("ORANFS_M1"));
                break;
            }
        }
        // BackBone is signalled only after every copy in the loop succeeded, because any failure
        // throws before this point.
        super.setChangedAndNotify();
        // For each undo container key, lists only the undo actions whose file id starts with the
        // global password file name, less any .ora suffix. This prefix test also matches instance
        // files: orapwORCL matches orapwORCL1.
        String passwordFilePrefix = globalPasswordFileName.endsWith(".ora")
                ? globalPasswordFileName.substring(0, globalPasswordFileName.length() - 4)
                : globalPasswordFileName;
        for (Map.Entry<String, List<Undoable>> entry
                : getJob().getUndoContainer().undoActions().entrySet()) {
            logger.info(lang.entxt("ORANFS_M2", entry.getKey()));
            String text = entry.getValue()
                    .stream()
                    .filter(x -> x.fileId().startsWith(passwordFilePrefix))
                    .collect(Collectors.toList())
                    .toString();
            logger.info(text);
        }
        logger.info(lang.entxt("END"));
        stageLogger.info(lang.entxt("END"));
        } finally {
            logger.stopLogger();
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("PASSWORD_FILE_MSG");
    }
}
