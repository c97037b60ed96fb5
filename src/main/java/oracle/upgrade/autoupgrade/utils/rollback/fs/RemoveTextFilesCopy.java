package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * Remove text files copy, from the local node and from the
 * other cluster nodes
 *
 */
public class RemoveTextFilesCopy
    extends BackBone implements RestoreStep {

  private final Language lang = Language.getInstance();

  private final UpgradeConfig uc;

  private final UpgLogger logger;

  private final int jobId;

  /**
   * RemoveTextFilesCopy
   *
   * @param uc uc
   * @param logger logger
   * @param jobId jobId
   */
  public RemoveTextFilesCopy(
      UpgradeConfig uc,
      UpgLogger logger,
      int jobId) {
    // set the jobId
    this.setJobId(jobId);
    this.uc = uc;
    this.logger = logger;
    this.jobId = jobId;
  }

  @Override
  public void runStep() {
    logger.info(lang.entxt("START"));

    // The list of moved context text files
    Path contextFilesList =
        Paths.get(
            uc.path(Directories.TEMP_DIR.name()),
            "ctx_move_text_file_list_" + uc.getSID());

    if (!Files.exists(contextFilesList)) {
      logger.info(lang.entxt("PR_M6", contextFilesList.toString(), jobId));
      // nothing to reverse here
      return;
    }

    // Remove all these files from local machine
    removeFilesFromLocalNode();

    // Remove all from the other nodes
    removeFilesFromOuterNodes();


    logger.info(lang.entxt("END"));
  }

  /**
   * Generate a list of files to remove
   *
   * @param instanceName instance name
   * @return return the list of files to remove
   */
  private List<String> generateListOfFilesToRemove(String instanceName) {
    logger.info(lang.entxt("START"));

    String patternPrefix = String.join(
        "_",
        RollBackList.REMOVE_FILE.name(),
        instanceName,
        RollBackList.CTX_FILE.name(),
        ".*");

    logger.info(lang.entxt("PR_M20", patternPrefix));

    Pattern pattern = Pattern.compile(patternPrefix);

    List<String> list = new ArrayList<>();

    for (Map.Entry<String, String> entry : getFullContext().entrySet()) {
      String key = entry.getKey();
      Matcher m = pattern.matcher(key);
      boolean isValidFile = m.find();
      if (!isValidFile) {
        continue;
      }
      String value = entry.getValue();
      list.add(value);
    }

    logger.info(lang.entxt("END"));
    return list;
  }

  /**
   * This method will remove the files from the local node.
   */
  private void removeFilesFromLocalNode() {
    logger.info(lang.entxt("START"));

    // get the list of files to remove
    List<String> files = generateListOfFilesToRemove(uc.getSID());

    logger.info(lang.entxt("PR_M7", files.size(), jobId));

    for (String file : files) {
      logger.info(lang.entxt("PR_M9", file, jobId));
      try {
        Files.deleteIfExists(Paths.get(file));
      } catch (IOException io) {
        logger.warn(lang.entxt("PR_M8", file, jobId), io);
      }
    }

    logger.info(lang.entxt("END"));
  }

  /**
   * Remove files from outer nodes
   */
  private void removeFilesFromOuterNodes() {
    if (!uc.getRACInfo().isClusterwareResource()) {
      // non-cluster... move on
      return;
    }
    logger.info(lang.entxt("START"));
    for (Instance instance : uc.getRACInfo().getNodes()) {
      if (instance.isLocalNode(uc.getSID())) {
        // Ignore the local node here
        // It is handled by removeFilesFromLocalNode
        continue;
      }
      // get the list of files to remove
      List<String> files = generateListOfFilesToRemove(instance.getInstanceName());

      logger.info(lang.entxt("PR_M7", files.size(), jobId));

      for (String file : files) {
        logger.info(lang.entxt("PR_M10", file, jobId, instance.getHostName()));
        try {
          ClusterwareUtils.remoteDelete(file, instance.getHostName(), logger);
        } catch (IOException io) {
          logger.warn(lang.entxt("PR_M11", file, jobId, instance.getHostName()), io);
        }
      }
    }
    logger.info(lang.entxt("END"));
  }
}
