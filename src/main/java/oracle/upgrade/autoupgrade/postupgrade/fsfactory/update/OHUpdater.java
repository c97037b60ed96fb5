/*
 * Rewrites the Oracle base path and the Oracle home path inside one instance's marked section of a
 * file. setFileToUpdate must be called before continueExecution, which makes two passes, base
 * first and then home. Each pass rereads the file, edits the lines between the instance's marks
 * and writes the file back. Failures are stored in exceptionMap, and continueExecution returns
 * true only when that map is empty.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.PostUtils;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class OHUpdater implements Updatable {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final UpgradeConfig uc;
  private final Instance instance;

  private final Map<String, Exception> exceptionMap = new HashMap<>();

  private Path fileToUpdate = null;

  public OHUpdater(final UpgLogger logger, final UpgradeConfig uc, Instance instance) {
    this.logger = logger;
    this.uc = uc;
    this.instance = instance;
  }

  @Override
  public void setFileToUpdate(Path fileToUpdate) {
    this.fileToUpdate = fileToUpdate;
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));

    // A missing file counts as success, and nothing is edited.
    if (!Files.exists(fileToUpdate)) {
      return true;
    }

    updateOracleHome(fileToUpdate, uc.getSourceOrabaseHome(), uc.getTargetOrabaseHome());
    updateOracleHome(fileToUpdate, uc.getSourceHome(), uc.getTargetHome());

    logger.info(lang.entxt("END"));

    return exceptionMap.isEmpty();
  }

  private void updateOracleHome(Path path, String oldText, String newText) {
    // Locking on the class serializes the read, edit and write across all OHUpdater objects, so
    // two objects editing the same file cannot interleave their reads and writes.
    synchronized (OHUpdater.class) {
      try {
        String startMark = PostUtils.getStartMark(instance.getInstanceName()).trim();
        String endMark = PostUtils.getEndMark(instance.getInstanceName()).trim();
        List<String> fileContent = Files.readAllLines(path, StandardCharsets.UTF_8);

        // Each mark must equal a whole line exactly, and the first occurrence is the one used.
        int startIndex = fileContent.indexOf(startMark);
        int endIndex = fileContent.indexOf(endMark);

        // Missing or reversed marks leave the file as it is and record no exception.
        if (startIndex < 0 || endIndex < 0 || (endIndex < startIndex)) {
          return;
        }

        List<String> hotSection = fileContent.subList(startIndex, endIndex);
        boolean matchFound = updateReferences(hotSection, oldText, newText);
        Files.write(path, String.join(Constants.NEW_LINE, fileContent).getBytes(StandardCharsets.UTF_8));
        if (matchFound) {
          Utilities.writeAryToFile(fileContent, (path.toString()));
          logger.infoBoth("NETWORKFILES_UPDATE_OH", path);
        } else {
          logger.infoBoth("NETWORKFILES_UPDATE_OH_NOT_FOUND", path);
        }
      } catch (IOException | UpgException e) {
        logger.infoBoth("NETWORKFILES_UPDATE_OH_FAILURE", path);
        exceptionMap.put(instance.getInstanceName(), e);
      }
    }
  }

  /**
   * Replaces every occurrence in place, so /u01/a to /u02/b turns /u01/a/bin:/u01/a/lib into
   * /u02/b/bin:/u02/b/lib, and returns whether any line matched.
   */
  private boolean updateReferences(List<String> lines, String oldText, String newText) {
    boolean updated = false;
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      if (line.contains(oldText)) {
        updated = true;
        String delta = line.replace(oldText, newText);
        lines.set(i, delta);
      }
    }
    return updated;
  }

  @Override
  public Map<String, Exception> exceptions() {
    return exceptionMap;
  }
}
