/*
 * Rollback step that deletes the wallet files whose paths were stored in the job context under the
 * WALLET_EWALLET and WALLET_CWALLET keys. runStep deletes each stored path on the local host. When
 * the database is a clusterware resource, it also asks every other node to delete the ewallet path
 * through ClusterwareUtils.remoteDelete. Failures are logged as warnings and not thrown, so one
 * missing or locked file does not stop the step.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * Function Rollback - Remove Wallet files
 */
public class WalletRemoval extends BackBone implements RestoreStep {

    private final Language lang;
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public WalletRemoval(final UpgradeConfig uc,
                         final UpgLogger logger,
                         final int jobId) {
        this.lang = Language.getInstance();
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }


    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        // Either key may be missing from the context; an empty Optional just skips that deletion.
        Optional<String> ewallet =
                getJobContext(RollBackList.WALLET_EWALLET.name());
        Optional<String> cwallet =
                getJobContext(RollBackList.WALLET_CWALLET.name());
        ewallet.ifPresent(s -> removeFile(Paths.get(s)));
        cwallet.ifPresent(s -> removeFile(Paths.get(s)));
        // Only clusterware resources go on to the other nodes; otherwise the step ends after the
        // local deletions.
        if (uc.getRACInfo().isClusterwareResource()) {
            for (Instance i : uc.getRACInfo().getNodes()) {
                // The node matching this configuration's SID is skipped because its copy was
                // already removed above.
                if (i.isLocalNode(uc.getSID())) {
                    continue;
                }
                // Each node is tried on its own; a failure on one host is logged in
                // remoteRemoveFile and the loop moves on.
                ewallet.ifPresent(s -> remoteRemoveFile(s,
                        i.getHostName(), logger));
            }
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Removes a local file
     *
     * @param path
     */
    private void removeFile(final Path path) {
        // A file that does not exist counts as already removed and produces no log line.
        if (Files.exists(path)) {
            try {
                logger.info(lang.entxt("PR_M9",
                        path.toString(),
                        getJob().getJobId()));
                Files.delete(path);
            } catch (IOException e) {
                // A deletion error becomes a warning with the exception attached, so runStep still
                // completes.
                logger.warn(lang.entxt("PR_M8",
                        path.toString(),
                        getJob().getJobId()), e);
            }
        }
    }


    /**
     * Remove remote file
     *
     * @param path
     * @param hostname
     * @param logger
     */
    private void remoteRemoveFile(final String path,
                                  final String hostname,
                                  final UpgLogger logger) {
        try {
            logger.info(lang.entxt("PR_M10",
                    path,
                    getJob().getJobId(),
                    hostname));
            // An IOException from the remote deletion is caught below, so one unreachable node
            // cannot abort the loop in runStep.
            ClusterwareUtils.remoteDelete(path, hostname, logger);
        } catch (IOException e) {
            logger.warn(lang.entxt("PR_M11", path,
                    getJob().getJobId(),
                    hostname), e);
        }
    }

}
