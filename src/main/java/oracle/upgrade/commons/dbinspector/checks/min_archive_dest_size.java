package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "cmlim", fixable = false, lastModified = "02/28/19")
public class min_archive_dest_size extends Check {

  public min_archive_dest_size(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = false;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.ERROR;
  }

  /**
   * Check that the archive destinations have enough space for the minimum archive log
   * generation.
   *
   * @param oh OH of PDB or non-CDB
   * @param conName PDB or non-CDB name
   * @return Action of NEW_JAVA_RESULT type
   * @throws java.sql.SQLException When there is an issue when querying the database
   */
  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    ArchiveInfo archiveInfo = engine.getArchiveInfo();

    logger.info(conName + " " + archiveInfo.toString());

    long min_archivelog_gen = archiveInfo.getMinArchiveGen();
    String dest_name = archiveInfo.getDestName();

    /*
     * scan through the archive destinations and fail the check if there is at least 1 destination
     * without enough space.
     */
    if ((min_archivelog_gen > 0) && (!dest_name.isEmpty())) {
      String checkStmt1 =
          engine.val("C_CHECK_ALL_ARCH_DEST_STMT").replace(":minArchive",
              String.valueOf(min_archivelog_gen)) + ";";
      List<String> queryList = sql.quickSQL(conName, checkStmt1);

      StringBuilder arch_info = new StringBuilder();
      for (String row : queryList) {
        String[] cols = row.split("#");
        String destination = cols[1];
        String status = cols[2];

        String is_asm_text;
        String usable_space_text;
        long usable_space_mb = getASMUsableSpaceFromPath(destination);

        // If fails to get ASM size, the dest_location is not on ASM and will attempt to
        // query the usable disk free space of the path.
        if (usable_space_mb == -1) {
          is_asm_text = "NO";
          usable_space_mb = getUsableSpaceFromPath(destination);

          if (usable_space_mb == -1) {
            usable_space_text = "UNKNOWN";
          } else {
            usable_space_text = engine.displayBytes(usable_space_mb * Constants.c_mb);
          }
        } else {
          is_asm_text = "YES";
          usable_space_text = engine.displayBytes(usable_space_mb * Constants.c_mb);
        }

        if (usable_space_mb * Constants.c_mb < min_archivelog_gen) {
          arch_info.append("<br>").append("<br> Parameter    : ").append(dest_name).append("<br>")
              .append(" Destination  : ").append(destination).append("<br>")
              .append(" Status       : ").append(status).append("<br>")
              .append(" On ASM       : ").append(is_asm_text).append("<br>")
              .append(" Usable Space : ").append(usable_space_text);
        }
      }

      if (arch_info.length() > 0) {
        return Action.newJavaResult(arch_info.toString()
            + "#"
            + engine.displayBytes(min_archivelog_gen));
      }
    }

    return Action.newJavaResult("SUCCESS");
  }

  /**
   * Query the path free space.
   *
   * @param path archive destination whose usable space is queried
   * @return the path Usable space in MB (if possible). Return {@code -1} when usable disk space
   * cannot be found
   */
  private long getUsableSpaceFromPath(String path) {
    if (path == null || path.trim().isEmpty()) {
      return -1L;
    }
    try {
      return Utilities.getUsableSpace(engine.getUpgradeConfig().getDbName(), path.trim(), sql, logger)
          / Constants.c_mb;
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
    return -1L;
  }

  /**
   * Query the destination ASM free space.
   *
   * @param path archive destination whose ASM usable space is queried
   * @return the path ASM Usable space (if possible). Return {@code -1} when ASM usable
   * disk space cannot be found
   */
  private long getASMUsableSpaceFromPath(String path) {
    if (path == null || path.trim().isEmpty()) {
      return -1L;
    }
    try {
      return Utilities.getASMUsableSpace(engine.getUpgradeConfig().getDbName(), path.trim(), sql,
          logger);
    } catch (IOException e) {
      return -1L;
    }
  }
}
