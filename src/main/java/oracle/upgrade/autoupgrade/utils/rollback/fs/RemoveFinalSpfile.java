package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;
import oracle.upgrade.commons.rac.SpFileUtils;

/**
 * RemoveFinalSpfile will remove the spfiles
 * from all nodes if it is a FS spfile,
 * nothing in case of ASM spfile,
 * or just the local one without clusterware
 */
public class RemoveFinalSpfile implements RestoreStep {

  private final Language lang = Language.getInstance();

  private final UpgradeConfig uc;

  private final UpgLogger logger;

  private final int jobId;

  /**
   * RemoveFinalSpfile
   *
   * @param uc         uc
   * @param logger     logger
   * @param jobId      jobId
   */
  public RemoveFinalSpfile(
      UpgradeConfig uc,
      UpgLogger logger,
      int jobId) {
    this.uc = uc;
    this.logger = logger;
    this.jobId = jobId;
  }

  @Override
  public void runStep() {
    logger.info(lang.entxt("START"));
    if (uc.getRACInfo().isClusterwareResource()) {
      // upgrade was done in RAC
      // get current node information
      oracle.upgrade.autoupgrade.utils.pojos.Instance myInstance =
          SpFileUtils.getCurrentInstance(uc);

      // check if it is ASM based spfile? Or is it FS?
      boolean isASM = SpFileUtils.isASM(myInstance);
      if (isASM) {
        removeSpFileClusterwareASM(myInstance);
      } else {
        removeSpFileClusterwareFS(myInstance);
      }
    } else {
      removeSpFileLocally();
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Remove locally
   */
  private void removeSpFileLocally() {
    logger.info(lang.entxt("START"));
    // spfile[[ORACLE_SID]].ora
    Path path =
        Paths.get(getSpfileName(uc.getSID()));
    if (Files.exists(path)) {
      logger.info(lang.entxt("PR_M4", path.toString(), jobId));
      try {
        Files.delete(path);
      } catch (IOException e) {
        logger.warn(e.getMessage(), e);
      }
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Return the spfile name on the pre-defined location
   *
   * @param oracleSID oracle sid
   * @return spfile string
   */
  private String getSpfileName(String oracleSID) {
    // spfile[[ORACLE_SID]].ora
    String dirName = Constants.IS_WINDOWS ? "database" : "dbs";
    return String.join(
        Constants.FILE_SEP,
        uc.getTargetOracleBaseConfig(),
        dirName,
        "spfile" + oracleSID + ".ora"
    );
  }


  /**
   * Remove from all nodes
   */
  private void removeSpFileClusterwareFS(
      oracle.upgrade.autoupgrade.utils.pojos.Instance myInstance) {
    logger.info(lang.entxt("START"));
    removeSpFileLocally();
    for (oracle.upgrade.autoupgrade.utils.pojos.Instance i :
        uc.getRACInfo().getNodes()) {
      if (i.equals(myInstance)) {
        continue;
      }
      String spfile = getSpfileName(i.getInstanceName());
      try {
        ClusterwareUtils.remoteDelete(spfile, i.getHostName(), logger);
      } catch (IOException e) {
        logger.warn(e.getMessage(), e);
      }
    }
    logger.info(lang.entxt("END"));
  }

  /*
    * If the file is in ASM, do not remove the spfile at all
    */
  private void removeSpFileClusterwareASM(
      oracle.upgrade.autoupgrade.utils.pojos.Instance myInstance) {
    logger.info(lang.entxt("START"));
    // nothing should be done here
    logger.info(lang.entxt("END"));
  }
}
