/*
 * Prepares a local target for a network file copied from a source directory. Under
 * IGNORE_READ_ONLY it refuses at once, without logging a reason. Otherwise the source must exist
 * and be readable, and the target directory is created if it is missing. The target file must then
 * be readable, or it is created empty. Creation failures are stored in exceptionMap under the
 * configured instance name; other refusals record nothing.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class LocalFilesValidator implements FsVerifiable {

  private final Language lang = Language.getInstance();

  private final UpgLogger logger;

  private final Path targetDir;
  private final Path sourceFile;
  private final Path targetFile;

  private final UpgradeConfig uc;
  private final Map<String, Exception> exceptionMap = new HashMap<>();

  public LocalFilesValidator(final UpgradeConfig uc, final UpgLogger logger, final Path sourceDir, final Path targetDir,
                             final NetworkFile networkFile) {
    this.uc = uc;
    this.logger = logger;
    this.targetDir = targetDir;
    this.sourceFile = sourceDir.resolve(networkFile.val());
    this.targetFile = targetDir.resolve(networkFile.val());
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));

    if (uc.getNetworkFileOption() == NetworkFileOption.IGNORE_READ_ONLY) {
      return false;
    }

    if (!Files.exists(sourceFile)) {
      logger.info(lang.entxt("FILE_DOES_NOT_EXIST", sourceFile));
      return false;
    }

    if (!Files.isReadable(sourceFile)) {
      logger.warnBoth("FILE_NOT_READABLE", sourceFile);
      return false;
    }

    // The directory is ensured before the target file is created, since createFile does not make
    // parent directories.
    if (!Files.exists(targetDir)) {
      logger.info(lang.entxt("MKDIR", targetDir));
      try {
        Files.createDirectories(targetDir);
      } catch (IOException ioe) {
        logger.warnBoth(ioe.getMessage(), ioe);
        exceptionMap.put(uc.getInstanceName(), ioe);
        return false;
      }
    }

    // An existing readable target passes unchanged, and its content is not inspected.
    if (Files.exists(targetFile)) {
      if (!Files.isReadable(targetFile)) {
        logger.warnBoth("FILE_NOT_READABLE", targetFile);
        return false;
      }
    } else {
      try {
        // createFile fails with FileAlreadyExistsException if the file appears after the exists
        // check. That exception is caught as an IOException and stored.
        Files.createFile(targetFile);
      } catch (IOException ioe) {
        logger.warnBoth(ioe.getMessage(), ioe);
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
    return sourceFile;
  }

  @Override
  public Path getTargetPath() {
    return targetFile;
  }
}
