/*
 * Rollback step that, for each node in the upgrade's RAC info, deletes that instance's
 * init<name>.ora, hc_<name>.dat and id_<name>.dat files in the dbs directory (database on Windows)
 * under the target Oracle base config. The node that matches the configured SID is handled with
 * java.nio file calls, and every other node through ClusterwareUtils by host name. Each file is
 * checked for existence first and skipped with a log message if absent. A failed delete is logged
 * as a warning, and the loop moves on to the next file.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * DropInitFiles will remove the init.ora, hc and id files
 *
 */
public class DropInitFiles implements RestoreStep {

  private final Language lang = Language.getInstance();

  private final UpgradeConfig uc;

  private final UpgLogger logger;

  /**
   * Used only in log messages.
   */
  private final int jobId;

  private final String dbs;

  /**
   * DropInitFiles
   *
   * @param uc uc
   * @param logger logger
   * @param jobId jobId
   */
  public DropInitFiles(UpgradeConfig uc, UpgLogger logger, int jobId) {
    this.uc = uc;
    this.logger = logger;
    this.jobId = jobId;
    // Chosen once per object and reused for all three file names of every node.
    if (Constants.IS_WINDOWS) {
      dbs = "database";
    } else {
      dbs = "dbs";
    }
  }

  @Override
  public void runStep() {
    logger.info(lang.entxt("START"));
    // An empty node list means nothing is deleted, and the step only logs START and END.
    for (Instance instance : uc.getRACInfo().getNodes()) {
      // The configured SID decides which node is treated as this one; every other node goes
      // through the remote path.
      if (instance.isLocalNode(uc.getSID())) {
        dropLocalFile(instance);
      } else {
        dropRemoteFile(instance);
      }
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Remove a local file
   *
   * @param instance instance
   */
  private void dropLocalFile(Instance instance) {
    logger.info(lang.entxt("START"));
    for (String file : listOfFilesToDrop(instance)) {
      localDrop(instance, file);
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Return the list of files to drop
   *
   * @param instance instance
   * @return list of files
   */
  private List<String> listOfFilesToDrop(Instance instance) {
    // For example, base /u01/base and instance PROD1 on Unix give /u01/base/dbs/initPROD1.ora,
    // /u01/base/dbs/hc_PROD1.dat and /u01/base/dbs/id_PROD1.dat.
    return Arrays.asList(
        // /rac/exacc/dbs/initPROD1.ora
        String.join(Constants.FILE_SEP, uc.getTargetOracleBaseConfig(), dbs, "init" + instance.getInstanceName() + ".ora"),
        // /rac/exacc/dbs/hc_PROD1.dat
        String.join(Constants.FILE_SEP, uc.getTargetOracleBaseConfig(), dbs, "hc_" + instance.getInstanceName() + ".dat"),
        // /rac/exacc/dbs/id_PROD1.dat
        String.join(Constants.FILE_SEP, uc.getTargetOracleBaseConfig(), dbs, "id_" + instance.getInstanceName() + ".dat")
    );
  }

  /**
   * Remove a local file
   *
   * @param instance  instance
   * @param localPath local path string
   */
  private void localDrop(Instance instance, String localPath) {
    logger.info(lang.entxt("START"));
    // The check lets a missing file be logged with PR_M17 instead of the delete message;
    // deleteIfExists still covers a file that vanishes in between.
    if (!Files.exists(Paths.get(localPath))) {
      logger.info(lang.entxt("PR_M17", instance.getHostName(), localPath));
      // This early return skips the END log for this file.
      return;
    }
    try {
      logger.info(lang.entxt("PR_M10", localPath, jobId, instance.getHostName()));
      Files.deleteIfExists(Paths.get(localPath));
    } catch (IOException e) {
      // The IOException itself is not passed to the logger, so only the path, job and host are
      // recorded.
      logger.warn(
          lang.entxt(
              "PR_M11",
              localPath,
              jobId,
              instance.getHostName()
          )
      );
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Remove remote files
   *
   * @param instance instance
   */
  private void dropRemoteFile(Instance instance) {
    logger.info(lang.entxt("START"));
    for (String file : listOfFilesToDrop(instance)) {
      remoteDrop(instance, file);
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Remove a remote file
   *
   * @param instance   instance
   * @param remotePath remote path
   */
  private void remoteDrop(Instance instance, String remotePath) {
    logger.info(lang.entxt("START"));
    try {
      // The existence check and the delete share one try, so an IOException from the check gets
      // the same PR_M11 warning as a failed delete.
      if (!ClusterwareUtils.fileExists(
          remotePath,
          instance.getHostName(),
          logger)) {
        logger.info(lang.entxt("PR_M17", instance.getHostName(), remotePath));
        // As in the local case, END is not logged when the file is absent.
        return;
      }

      logger.info(lang.entxt("PR_M10", remotePath, jobId, instance.getHostName()));
      ClusterwareUtils.remoteDelete(
          remotePath,
          instance.getHostName(),
          logger);
    } catch (IOException e) {
      logger.warn(
          lang.entxt(
              "PR_M11",
              remotePath,
              jobId,
              instance.getHostName()
          )
      );
    }
    logger.info(lang.entxt("END"));
  }
}
