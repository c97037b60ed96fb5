/*
 * Checks on the local file system that a network file can be moved from a source directory to a
 * target directory. The source must exist and be readable, and the target file must be absent;
 * then the target directory is created if it is missing. continueExecution returns false at the
 * first failed check. Only a directory creation failure is stored in exceptionMap, under the
 * configured instance name.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class LocalAtomicMoveValidator implements FsVerifiable {

  private final Language lang = Language.getInstance();

  private final UpgLogger logger;

  private final Path targetDir;
  private final Path sourceFile;
  private final Path targetFile;

  private final UpgradeConfig uc;
  private final Map<String, Exception> exceptionMap = new HashMap<>();

  public LocalAtomicMoveValidator(final UpgradeConfig uc, final UpgLogger logger, final Path sourceDir, final Path targetDir,
                                  final NetworkFile networkFile) {
    this(uc, logger, sourceDir, targetDir, networkFile.val());
  }

  public LocalAtomicMoveValidator(final UpgradeConfig uc, final UpgLogger logger, final Path sourceDir, final Path targetDir,
                                  final String networkFile) {
    this.uc = uc;
    this.logger = logger;
    this.targetDir = targetDir;
    // Source and target share the file name and differ only in directory.
    this.sourceFile = sourceDir.resolve(networkFile);
    this.targetFile = targetDir.resolve(networkFile);
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));

    logger.info(lang.entxt("LAM_M1", sourceFile));
    if (!Files.exists(sourceFile)) {
      logger.info(lang.entxt("FILE_DOES_NOT_EXIST", sourceFile));
      return false;
    }

    logger.info(lang.entxt("LAM_M2", sourceFile));
    if (!Files.isReadable(sourceFile)) {
      logger.warnBoth("FILE_NOT_READABLE", sourceFile);
      return false;
    }

    logger.info(lang.entxt("LAM_M1", targetFile));
    // A target that already exists ends validation with false and records no exception.
    if (Files.exists(targetFile)) {
      logger.info(lang.entxt("LAM_M3", targetFile));
      return false;
    }

    logger.info(lang.entxt("LAM_M4", targetFile));
    logger.info(lang.entxt("LAM_M5", targetDir));
    // createDirectories also makes missing parent directories, so a deep target path needs no
    // earlier setup.
    if (!Files.exists(targetDir)) {
      logger.info(lang.entxt("MKDIR", targetDir));
      try {
        Files.createDirectories(targetDir);
        logger.info(lang.entxt("LAM_M6", targetDir));
      } catch (IOException ioe) {
        logger.warnBoth(ioe.getMessage(), ioe);
        // The key is uc.getInstanceName() because this validator holds no Instance.
        exceptionMap.put(uc.getInstanceName(), ioe);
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
    // The paths are fixed at construction and can be read before continueExecution runs.
    return sourceFile;
  }

  @Override
  public Path getTargetPath() {
    return targetFile;
  }
}
