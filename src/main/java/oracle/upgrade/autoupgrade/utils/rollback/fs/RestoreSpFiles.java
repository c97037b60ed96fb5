/*
 * Puts server parameter files back from backups recorded in the job context during a rollback.
 * runStep does nothing when SpFileUtils.isASM reports true. When the source configuration sits on
 * a shared file system, it restores once through the local node; otherwise it walks every cluster
 * node. Each node's context entry is keyed by the SPFILE_BACK_UP prefix of the instance name and
 * holds Base64 text of a serialized list of backup references. Each reference becomes a BackupUnit
 * whose content is written locally or sent to the remote node through a temporary file.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.BackupUnit;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;
import oracle.upgrade.commons.rac.SpFileUtils;

public class RestoreSpFiles extends BackBone implements RestoreStep {

    final private Language lang = Language.getInstance();
    final private UpgradeConfig uc;

    private final UpgLogger logger;


    public RestoreSpFiles(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * Writes each backed-up file straight to its recorded original location on this host. A
     * missing context entry means nothing was backed up for the instance, so it logs and returns.
     * Deserialization, I/O and state failures are logged as warnings and skip the remaining files
     * of that instance without failing the step.
     */
    private void restoreLocalFile(Instance instance) {
        logger.info(lang.entxt("START"));
        Optional<String> data = getJobContext(RollBackList.SPFILE_BACK_UP.createPrefix(instance.getInstanceName()));
        if (!data.isPresent()) {
            logger.info(lang.entxt("BPSF_M5", instance.getInstanceName()));
            return;
        }
        try {
            List<String> filesBackedUp = getListOfBackUpFiles(data.get());
            for (String backup : filesBackedUp) {
                BackupUnit backupUnit = RollbackUtils.restoreBackupFile(backup, logger);
                logger.info(filesBackedUp.toString());
                logger.info(lang.entxt("ROLLU_M2", backupUnit.getOriginalFileLocation(), backupUnit.getNodeName()));
                Path destination = Paths.get(backupUnit.getOriginalFileLocation());
                Files.write(destination, backupUnit.getFileContent());
            }
        } catch (ClassNotFoundException | IOException | IllegalStateException e) {
            logger.warn(e.getMessage(), e);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Does the same lookup as restoreLocalFile, but content cannot be written to another node
     * directly. Each backup is first written to a file in the temp directory named by a fresh UUID
     * followed by the node name. That file is then copied to the original path on the node with
     * ClusterwareUtils.copyTo.
     */
    private void restoreRemoteFile(Instance instance) {
        logger.info(lang.entxt("START"));
        Optional<String> data = getJobContext(RollBackList.SPFILE_BACK_UP.createPrefix(instance.getInstanceName()));
        if (!data.isPresent()) {
            logger.info(lang.entxt("BPSF_M5", instance.getInstanceName()));
            return;
        }
        try {
            List<String> filesBackedUp = getListOfBackUpFiles(data.get());
            for (String backup : filesBackedUp) {
                BackupUnit backupUnit = RollbackUtils.restoreBackupFile(backup, logger);
                logger.info(backupUnit.toString());
                logger.info(lang.entxt("ROLLU_M2", backupUnit.getOriginalFileLocation(), backupUnit.getNodeName()));
                Path tempFile = Paths.get(uc.path(Directories.TEMP_DIR.name()), Utilities.genUUID() + backupUnit.getNodeName());
                try {
                    Files.write(tempFile, backupUnit.getFileContent());
                    ClusterwareUtils.copyTo(tempFile.toString(), backupUnit.getOriginalFileLocation(), backupUnit.getNodeName(), logger);
                } finally {
                    Files.deleteIfExists(tempFile);
                }
            }
        } catch (ClassNotFoundException | IOException | IllegalStateException e) {
            logger.warn(e.getMessage(), e);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * The context value is decoded from Base64 to bytes and deserialized. The result is cast to a
     * list of backup references, which RollbackUtils.restoreBackupFile then accepts one at a time.
     */
    private List<String> getListOfBackUpFiles(String base64EncodedData) throws IOException, ClassNotFoundException {
        return (ArrayList<String>) ObjectSerializer.deserialize(Utilities.base64ToBytes(base64EncodedData));
    }

    @Override
    public void runStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        if (SpFileUtils.isASM(uc)) {
            logger.info(lang.entxt("BPSF_M4"));
            return;
        }
        // An IOException while checking for a shared file system is only logged, and the step
        // falls through to the per-node loop as if the file system were not shared.
        try {
            if (ClusterwareUtils.isSourceOrabaseConfigSharedFileSystem(uc, logger)) {
                logger.info(lang.entxt("BPSF_M6"));
                // On a shared file system a single write from the local node serves every node, so
                // the per-node loop is skipped.
                restoreLocalFile(uc.getRACInfo().getLocalNode(uc));
                return;
            }
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
        for (Instance instance : uc.getRACInfo().getNodes()) {
            // isLocalNode compares against the configured SID to decide whether the file can be
            // written in place or must be copied to the node.
            if (instance.isLocalNode(uc.getSID())) {
                restoreLocalFile(instance);
            } else {
                restoreRemoteFile(instance);
            }
        }
        logger.info(lang.entxt("END"));
    }
}
