/*
 * Checks that a file on a cluster instance's host can be edited in place: it must exist, be
 * writable and decode as UTF-8. The UTF-8 check copies the file to a local temporary file through
 * ClusterwareUtils and reads every line. continueExecution returns false at the first failure.
 * Only the decoding stage stores an exception, keyed by instance name.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.rac.ClusterwareUtils;

public class ClusterFileEditValidator implements FsVerifiable {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final Path fileName;
  private final Instance instance;
  private final Map<String, Exception> exceptionMap = new HashMap<>();

  public ClusterFileEditValidator(final String fileName, final UpgLogger logger, final Instance instance) {
    // The same path serves as source and target, since the file is edited where it is.
    this.fileName = Paths.get(fileName);
    this.logger = logger;
    this.instance = instance;
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));

    logger.info(lang.entxt("NETWORK_M18", fileName, instance.getHostName()));
    boolean sourceFileIsPresent = VerifyUtils.fileExists(fileName, instance, logger);
    if (!sourceFileIsPresent) {
      logger.info(lang.entxt("NETWORK_M3", fileName, instance.getHostName()));
      return false;
    }

    logger.info(lang.entxt("NETWORK_M22", fileName, instance.getHostName()));
    boolean fileWriteable = VerifyUtils.fileIsWriteable(fileName, instance, logger);
    if (!fileWriteable) {
      logger.warnBoth("NETWORK_M23", fileName, instance.getHostName());
      return false;
    }

    // Reading the whole file, copied from its host, verifies that it is valid UTF-8
    try {
      // The temporary file is created locally, and the finally block deletes it whether or not the
      // copy or the read fails.
      Path localCopy = Files.createTempFile("autoupgrade-remote-check", ".witness");
      try {
        ClusterwareUtils.copyFrom(fileName.toString(), localCopy.toString(), instance.getHostName(), logger);
        // The result is discarded; all that matters is whether decoding throws.
        Files.readAllLines(localCopy, StandardCharsets.UTF_8);
      } finally {
        Files.deleteIfExists(localCopy);
      }
    } catch (MalformedInputException mie) {
      logger.errorBoth("NETWORKFILES_MALFORMED_INPUT", fileName.toString());
      exceptionMap.put(instance.getInstanceName(), mie);
      return false;
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      exceptionMap.put(instance.getInstanceName(), e);
      return false;
    }

    logger.info(lang.entxt("END"));
    return true;
  }

  @Override
  public Path getSourcePath() {
    return fileName;
  }

  @Override
  public Path getTargetPath() {
    return fileName;
  }

  @Override
  public Map<String, Exception> exceptions() {
    return exceptionMap;
  }
}
