/*
 * Checks that a local file can be edited in place: it must exist, be writable and decode entirely
 * as UTF-8. continueExecution returns false at the first failed check. Only the decoding stage
 * stores an exception, keyed by the instance name given to the constructor.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class LocalFileEditValidator implements FsVerifiable {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final Path fileName;
  private final String instanceName;
  private final Map<String, Exception> exceptionMap = new HashMap<>();

  public LocalFileEditValidator(final String fileName, final UpgLogger logger, final String instanceName) {
    // The same path serves as source and target, since the file is edited where it lies.
    this.fileName = Paths.get(fileName);
    this.logger = logger;
    this.instanceName = instanceName;
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));

    logger.info(lang.entxt("LAM_M1", fileName));
    if (!Files.exists(fileName)) {
      logger.info(lang.entxt("FILE_DOES_NOT_EXIST", fileName));
      return false;
    }

    logger.info(lang.entxt("LAM_M2", fileName));
    if (!Files.isWritable(fileName)) {
      logger.warnBoth("FILE_NOT_WRITABLE", fileName);
      return false;
    }

    // Reading the whole file verifies that it is valid UTF-8
    try {
      // The lines that are read are discarded.
      Files.readAllLines(fileName, StandardCharsets.UTF_8);
    } catch (MalformedInputException mie) {
      logger.errorBoth("NETWORKFILES_MALFORMED_INPUT", fileName.toString());
      exceptionMap.put(instanceName, mie);
      return false;
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      exceptionMap.put(instanceName, e);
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
