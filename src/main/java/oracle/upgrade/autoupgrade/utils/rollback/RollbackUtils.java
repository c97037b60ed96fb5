package oracle.upgrade.autoupgrade.utils.rollback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.BackupUnit;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.EditType;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.SpFileUtils;

public class RollbackUtils {
  private RollbackUtils() {
  }

  private static final String stringDel = "_";
  private static final Language lang = Language.getInstance();

  /**
   * Generic Method that apply some changes in some text file using some conditional
   * Allowed types are:
   * - ADD: ADD lines that previously were removed (only works if is a file and the
   * order of content in this file is not important).
   * - REMOVE: REMOVE lines that previously were added (only works if is a file and
   * the order of content in this file is not important).
   * - REPLACE: REPLACE lines that previously were edited on the file (this
   * method is more flexible than the others).
   *
   * @param changeVector a map that stores old and new lines
   * @param path         the location of the file that was edited
   * @param type         the type of operation executed on the file.
   * @param logger       a logger.
   */
  public static void applyChangesVector(Map<String, String> changeVector, Path path,
                                        EditType type, UpgLogger logger) {
    logger.info(lang.entxt("START"));
    try {

      // STEP 01: READ THE CONTENT OF FILE
      logger.infoBoth("LLR_M1", path);
      List<String> content = Files.readAllLines(path);

      // STEP 02: APPLY THE CHANGES
      String newText;
      String oldText;
      logger.infoBoth("LLR_M2");
      logger.infoBoth("LLR_M3", changeVector.size());
      for (Map.Entry<String, String> pair : changeVector.entrySet()) {
        newText = pair.getKey();
        oldText = pair.getValue();
        switch (type) {
          case ADD:
            content.add(newText);
            break;
          case REMOVE:
            int rmIndex = content.indexOf(newText);
            if (rmIndex < 0) {
              continue;
            }
            content.remove(rmIndex);
            break;
          case REPLACE:
            logger.infoBoth("LLR_M4", newText, oldText);
            int replaceIdx = content.indexOf(newText);
            if (replaceIdx < 0) {
              continue;
            }
            content.set(replaceIdx, oldText);
            break;

          default:
            logger.warn(lang.entxt("LLR_M6", type.name()));
        }

      }

      // STEP 03: SAVE THE NEW CONTENT
      logger.infoBoth("LLR_M5", path);
      Files.write(path, String.join(Constants.NEW_LINE, content)
              .getBytes(StandardCharsets.UTF_8));

    } catch (IOException e) {
      logger.warn(e.getMessage(), e);
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Remove all lines between start and end (both included)
   *
   * @param start  start tag (the line should match 100%)
   * @param end    end tag (the line should match 100%)
   * @param path   the location of the file.
   * @param logger a logger
   */
  public static void rmLines(String start, String end, Path path, UpgLogger logger)
          throws IOException {
    logger.info(lang.entxt("START"));
    if (start == null || end == null) {
      return;
    }
    String startCln = start.trim();
    String endCln = end.trim();

    logger.info(lang.entxt("RBU_M2", path.toString()));
    logger.info(lang.entxt("RBU_M1", startCln, endCln));
    // Get all lines from a file, as a list
    List<String> lines = Files.readAllLines(path);
    logger.info(lang.entxt("RBU_M3", lines.size()));

    if (lines.size() == 0) {
      return;
    }

    // Index search
    int startIndex = lines.indexOf(startCln);
    int endIndex = lines.indexOf(endCln);

    if (startIndex >= 0 && endIndex >= 0) {
      // Delete lines using the index.
      lines.subList(startIndex, endIndex + 1).clear();
      logger.info(lang.entxt("RBU_M5", lines.size()));
      Files.write(path, String.join(Constants.NEW_LINE, lines)
              .getBytes(StandardCharsets.UTF_8));
    } else {
      logger.warn(lang.entxt("RBU_M4", startCln, endCln, path.toString()));
      return;
    }

    logger.info(lang.entxt("END"));
  }

  /**
   * Get all files that should be feed to do the backup.
   *
   * @param instance runtime configuration for the selected database (in case is RAC)
   * @param uc       startup configuration info
   * @return a list of location of those files.
   */
  public static List<Path> getFilesName(Instance instance, UpgradeConfig uc) {
    Path init = Paths.get(uc.getSourceOracleBaseConfig(), "dbs", "init" + instance.getInstanceName() + ".ora");
    Path id = Paths.get(uc.getSourceOracleBaseConfig(), "dbs", "id_" + instance.getInstanceName() + ".dat");
    Path hc = Paths.get(uc.getSourceOracleBaseConfig(), "dbs", "hc_" + instance.getInstanceName() + ".dat");
    Path spfileFs;

    if (uc.getRACInfo().isClusterwareResource()) {
      if (SpFileUtils.isASM(uc)) {
        spfileFs = Paths.get(
                uc.getSourceOracleBaseConfig(), "dbs", "spfile" + uc.getDbUniqueName() + ".ora");
      } else {
        Path parent = Paths.get(uc.getRACInfo().getSpfile()).getParent();
        spfileFs = Paths.get(parent.toString(), "spfile" + uc.getDbUniqueName() + ".ora");
      }
    } else {
      spfileFs = Paths.get(
              uc.getSourceOracleBaseConfig(), "dbs", "spfile" + uc.getDbUniqueName() + ".ora");
    }

    return Arrays.asList(spfileFs, init, hc, id);
  }

  /**
   * Backup a file on [temp folder] + String.join(stringDel,
   * genUUID(), nodeName, instanceName)
   *
   * @param source   a file to backup
   * @param instance runtime configuration of the running database
   * @param uc       general runtime configuration
   * @param logger   the logger
   * @return the name of the new file
   */
  public static String backUpFile(Path source, Instance instance,
                                  UpgradeConfig uc, UpgLogger logger) {
    logger.info(lang.entxt("START"));
    String backupName = uc.path(Directories.TEMP_DIR.name())
            + Constants.FILE_SEP
            + String.join(stringDel, Utilities.genUUID(), instance.getHostName(),
            instance.getInstanceName());
    try {
      logger.info(lang.entxt("ROLLU_M1", source.toString(), backupName));
      // Read file
      byte[] fileContent = Files.readAllBytes(source);
      String originalFileLocation = source.toString();
      String instanceName = instance.getInstanceName();
      String nodeName = instance.getHostName();

      BackupUnit backupUnit = new BackupUnit(fileContent, originalFileLocation,
              instanceName, nodeName);
      logger.info(backupUnit.toString());
      // Save the POJO in temp folder
      ObjectSerializer.serialize(backupUnit, backupName, logger);
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      throw new IllegalStateException(e.getMessage());
    }
    logger.info(lang.entxt("END"));
    return backupName;
  }

  /**
   * Restore the original location of a previously back up file;
   *
   * @param backupFile previously back up file
   * @param logger     a logger
   * @return a backup unit with location of the file
   */
  public static BackupUnit restoreBackupFile(String backupFile, UpgLogger logger) {
    try {
      logger.info(lang.entxt("ROLLU_M3", backupFile));
      return (BackupUnit) ObjectSerializer.deserialize(backupFile, logger);
    } catch (IOException io) {
      logger.error(io.getMessage(), io);
      throw new IllegalStateException(io.getMessage());
    }
  }
}
