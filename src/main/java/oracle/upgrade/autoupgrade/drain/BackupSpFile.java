/*
 * Backs up each instance's files named by RollbackUtils.getFilesName and stores the list of
 * backups in the job context under a key for each instance name. executeStep does nothing when
 * SpFileUtils.isASM is true. If the source Oracle base config is on a shared file system, only the
 * local node is backed up. Otherwise every RAC node is handled, and a remote node's files are
 * first copied to a temporary local path. I/O failures are logged as warnings rather than thrown,
 * so the drain continues.
 */
package oracle.upgrade.autoupgrade.drain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;
import oracle.upgrade.commons.rac.SpFileUtils;

public class BackupSpFile extends BackBone implements DrainStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public BackupSpFile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }


    /**
     * Files that do not exist are logged and skipped, so the saved list holds only the results of
     * RollbackUtils.backUpFile for existing files.
     */
    private void backUpLocalNode(Instance instance) {
        logger.info(lang.entxt("START"));
        List<Path> filesToBackUp = RollbackUtils.getFilesName(instance, uc);
        List<String> filesBackedUp = new ArrayList<>();
        for (Path file : filesToBackUp) {
            logger.info(lang.entxt("ROLLU_M6", file.toString()));
            if (!Files.exists(file)) continue;
            logger.info(lang.entxt("ROLLU_M7", file.toString()));
            filesBackedUp.add(RollbackUtils.backUpFile(file, instance, uc, logger));
        }
        // A failure to save the list is only logged, so the step still completes; later readers of
        // the context key may then find no entry.
        try {
            saveListToContext(instance, filesBackedUp);
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
        logger.info(lang.entxt("END"));
    }

    private void backupRemoteNode(Instance instance) {
        logger.info(lang.entxt("START"));
        List<Path> filesToBackUp = RollbackUtils.getFilesName(instance, uc);
        List<String> filesBackedUp = new ArrayList<>();
        try {
            for (Path file : filesToBackUp) {
                try {
                    if (!ClusterwareUtils.fileExists(file.toString(), instance.getHostName(), logger)) continue;
                    // The temporary copy goes in the same directory path, with a UUID prefixed to
                    // the file name. For example, /d/spfileorcl.ora becomes
                    // /d/<uuid>spfileorcl.ora.
                    Path tempName = Paths.get(file.getParent().toString(), Utilities.genUUID() + file.getFileName());
                    try {
                        ClusterwareUtils.copyFrom(file.toString(), tempName.toString(), instance.getHostName(), logger);
                        filesBackedUp.add(RollbackUtils.backUpFile(tempName, instance, uc, logger));
                    } finally {
                        // The temporary copy is removed even if the backup of it fails.
                        Files.deleteIfExists(tempName);
                    }
                } catch (IOException e) {
                    logger.warn(e.getMessage(), e);
                }
            }
            // The list is saved even if some files failed; if none were backed up, an empty list
            // is saved.
            saveListToContext(instance, filesBackedUp);
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
        logger.info(lang.entxt("END"));
    }

    private void saveListToContext(Instance instance, List<String> filesBackedUp) throws IOException {
        // The list is serialized with ObjectSerializer and then Base64-encoded, so it can be
        // stored as a context string.
        addJobContext(RollBackList.SPFILE_BACK_UP.createPrefix(instance.getInstanceName()),
                Utilities.bytesToBase64(ObjectSerializer.serialize(filesBackedUp)));
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        if (SpFileUtils.isASM(uc)) {
            logger.info(lang.entxt("BPSF_M2"));
            return;
        }
        try {
            // If this check throws, the warning is logged and execution falls through to the
            // per-node loop.
            if (ClusterwareUtils.isSourceOrabaseConfigSharedFileSystem(uc, logger)) {
                logger.info(lang.entxt("BPSF_M6"));
                backUpLocalNode(uc.getRACInfo().getLocalNode(uc));
                return; //only one spFile location
            }
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
        for (Instance instance : uc.getRACInfo().getNodes()) {
            logger.info(lang.entxt("BPSF_M3", instance.getInstanceName()));
            // The local node is the one that matches the configured SID; every other node goes
            // through the remote copy path.
            if (instance.isLocalNode(uc.getSID())) backUpLocalNode(instance);
            else backupRemoteNode(instance);
        }
        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        return lang.txt("BPSF_M1");
    }
}
