/*
 * Checks, for a cluster instance's host, that a network file can be moved from a source directory
 * to a target directory. continueExecution requires the source file to exist and the target file
 * to be absent, then creates the target directory through ClusterwareUtils. It returns false at
 * the first failed step. Only a directory creation failure is recorded in exceptionMap, under the
 * instance name; the other refusals leave the map empty.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.rac.ClusterwareUtils;

public class ClusterAtomicMoveValidator implements FsVerifiable {

  private final Language lang = Language.getInstance();

  private final UpgLogger logger;

  private final Path targetDir;
  private final Path sourceFile;
  private final Path targetFile;

  private final Instance instance;

  private final Map<String, Exception> exceptionMap = new HashMap<>();

  public ClusterAtomicMoveValidator(final UpgLogger logger, final Path sourceDir, final Path targetDir,
                                    final NetworkFile networkFile, final Instance instance) {
    this(logger, sourceDir, targetDir, networkFile.val(), instance);
  }

  public ClusterAtomicMoveValidator(final UpgLogger logger, final Path sourceDir, final Path targetDir,
                                    final String networkFile, final Instance instance) {
    this.logger = logger;
    this.targetDir = targetDir;
    // Both paths use the same file name, so the source and the target differ only in directory.
    this.sourceFile = sourceDir.resolve(networkFile);
    this.targetFile = targetDir.resolve(networkFile);
    this.instance = instance;
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));

    logger.info(lang.entxt("NETWORK_M18", sourceFile, instance.getHostName()));
    boolean sourceFileIsPresent = VerifyUtils.fileExists(sourceFile, instance, logger);
    if (!sourceFileIsPresent) {
      logger.info(lang.entxt("NETWORK_M3", sourceFile, instance.getHostName()));
      return false;
    }

    logger.info(lang.entxt("NETWORK_M18", targetFile, instance.getHostName()));
    boolean targetFileIsPresent = VerifyUtils.fileExists(targetFile, instance, logger);
    // A target that is already present ends validation with false and no exception, so callers see
    // a refusal rather than an error.
    if (targetFileIsPresent) {
      logger.info(lang.entxt("NETWORK_M19", targetFile, instance.getHostName()));
      return false;
    }

    logger.info(lang.entxt("NETWORK_M18", targetFile, instance.getHostName()));
    logger.info(lang.entxt("NETWORK_M20", targetDir, instance.getHostName()));
    try {
      // This is called with the instance's host name. An IOException becomes a false result, and
      // the exception is stored.
      ClusterwareUtils.remoteMkDirs(targetDir.toString(), instance.getHostName(), logger);
      logger.info(lang.entxt("NETWORK_M21", targetDir, instance.getHostName()));
    } catch (IOException ioe) {
      logger.warnBoth(ioe.getMessage(), ioe);
      exceptionMap.put(instance.getInstanceName(), ioe);
      return false;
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
    // The source and target paths are fixed at construction, so they are valid before
    // continueExecution runs.
    return sourceFile;
  }

  @Override
  public Path getTargetPath() {
    return targetFile;
  }
}
