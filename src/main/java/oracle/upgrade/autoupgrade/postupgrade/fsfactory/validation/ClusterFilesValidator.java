/*
 * Prepares a target location for a network file on a cluster instance's host. Under the
 * IGNORE_READ_ONLY option it refuses at once. Otherwise the source file must exist. An existing
 * target passes only when it is not read-only. A missing target is created by making the target
 * directory and copying an empty local temporary file there. Directory and copy failures are
 * stored in exceptionMap under the instance name; other refusals record nothing.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

public class ClusterFilesValidator implements FsVerifiable {

  private final Language lang = Language.getInstance();

  private final UpgLogger logger;

  private final Path targetDir;
  private final Path sourceFile;
  private final Path targetFile;

  private final UpgradeConfig uc;
  private final Instance instance;
  private final Map<String, Exception> exceptionMap = new HashMap<>();

  public ClusterFilesValidator(final UpgradeConfig uc, final UpgLogger logger, final Path sourceDir, final Path targetDir,
                               final NetworkFile networkFile, final Instance instance) {
    this.uc = uc;
    this.logger = logger;
    this.targetDir = targetDir;
    this.sourceFile = sourceDir.resolve(networkFile.val());
    this.targetFile = targetDir.resolve(networkFile.val());
    this.instance = instance;
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));

    // This returns false before any file check is made.
    if (uc.getNetworkFileOption() == NetworkFileOption.IGNORE_READ_ONLY) {
      logger.info(lang.entxt("NETWORK_M17"));
      return false;
    }

    // All three probes run before any decision, so the read-only probe runs even when the target
    // is absent. The log line records the two existence results.
    boolean sourceFileIsPresent = VerifyUtils.fileExists(sourceFile, instance, logger);
    boolean targetFileIsPresent = VerifyUtils.fileExists(targetFile, instance, logger);
    boolean targetFileIsReadOnly = VerifyUtils.fileIsReadOnly(targetFile, instance, logger);
    logger.info("[" + instance.getHostName() + "] fileIsPresentSrc " + sourceFileIsPresent + " fileIsPresentTgt " + targetFileIsPresent);

    if (!sourceFileIsPresent) {
      logger.info(lang.entxt("NETWORK_M3", sourceFile, instance.getHostName()));
      return false;
    }

    // A present and writable target gives true with nothing changed. A present and read-only
    // target gives false. An absent target leads to the creation steps below.
    if (targetFileIsPresent) {
      if (targetFileIsReadOnly) {
        logger.info(lang.entxt("NETWORKFILES_READ_ONLY_OK", targetFile, instance.getInstanceName()));
        return false;
      }
    } else {
      try {
        // The directory is made before the copy so that the copy has somewhere to land.
        ClusterwareUtils.remoteMkDirs(targetDir.toString(), instance.getHostName(), logger);
      } catch (IOException ioe) {
        logger.warnBoth(ioe.getMessage(), ioe);
        exceptionMap.put(instance.getInstanceName(), ioe);
        return false;
      }

      // Copy an empty temporary file to create the target file on the remote host
      try {
        Path path = Files.createTempFile("au", ".file");
        ClusterwareUtils.copyTo(path.toString(), targetFile.toString(), instance.getHostName(), logger);
        Files.deleteIfExists(path);
      } catch (IOException ioe) {
        logger.warnBoth(ioe.getMessage(), ioe);
        exceptionMap.put(instance.getInstanceName(), ioe);
        return false;
      }
    }

    logger.info(lang.entxt("END"));
    return true;
  }

  @Override
  public Map<String, Exception> exceptions() {
    return exceptionMap;
  }

  @Override
  public Path getSourcePath() {
    // Both paths share the file name from networkFile.val().
    return sourceFile;
  }

  @Override
  public Path getTargetPath() {
    return targetFile;
  }
}
