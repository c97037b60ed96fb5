package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "cmlim", fixable = true, lastModified = "02/28/19")
public class min_recovery_area_size extends Check {

  private final Language lang = Language.getInstance();

  public min_recovery_area_size(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = false;
    this.fixable = true;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.ERROR;
    this.weight = 126;
    this.alwaysRunFixup = true;
  }

  /**
   * Check if the DB Recovery Area (FRA) size is below the minimum FRA size required for the
   * upgrade.
   *
   * @param oh OH of PDB or non-CDB
   * @param conName PDB or non-CDB name
   * @return Action of NEW_JAVA_RESULT type
   * @throws Exception When the recovery info or the pfile parameter cannot be read
   */
  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    String db_log_mode;
    String db_recovery_modes;
    String db_recovery_logs;
    String pFileParamValue;
    boolean paramInpFile;

    RecoveryInfo ri = engine.getRecoveryInfo();

    // DB_RECOVERY_FILE_DEST is not set, returns success
    if (!ri.get_db_fra_set()) {
      return Action.newJavaResult("SUCCESS");
    }

    // Only relevant when DB is in archivelog mode
    db_log_mode = engine.db_log_mode();
    if (db_log_mode.equalsIgnoreCase("ARCHIVELOG")) {
      // default recovery modes or logs values are relative to archivelog scenario
      db_recovery_modes = "archivelog mode";
      db_recovery_logs =
          (ri.get_is_archivelog_in_fra()) ? "archived logs" : "";

      if (!engine.db_flashback_on().equalsIgnoreCase("0")) {
        db_recovery_modes = "archivelog and flashback";
        db_recovery_logs = (ri.get_is_archivelog_in_fra())
            ? "archived and flashback logs"
            : "flashback logs";
      }
    } else {
      // NO ARCHIVELOG MODE
      return Action.newJavaResult("SUCCESS");
    }

    pFileParamValue = engine
        .getParamFromPFile("db_recovery_file_dest_size",
            PFileScope.DURING_UPGRADE);
    paramInpFile = pFileParamValue != null;
    String newSizeMB =
        (long) engine.convertUnits(ChecksEngine.Unit.Bytes, ri.getMinFraSize(), ChecksEngine.Unit.MB) + "M";
    // insert a margin when compare Recovery Area sizes
    double deltapFileParamValue = engine.convertToBytes(pFileParamValue) * 1.04;

    if (!paramInpFile || (deltapFileParamValue < engine.convertToBytes(newSizeMB))) {
      if (ri.getAdditionalSize() > 0
          || (ri.getMinFraSize() > ri.getLimit())) {
        return Action.newJavaResult(
            db_recovery_modes + "#" + db_recovery_logs + "#"
                + ri.getName() + "#"
                + engine.displayBytes_keepPrec(
                ri.getLimit()) + "#"
                + engine.displayBytes_keepPrec(
                ri.getUsed()) + "#"
                + engine.displayBytes_keepPrec(
                ri.getAvail()) + "#"
                + engine.displayBytes_keepPrec(
                ri.getMinFraSize()));
      }
    }
    return Action.newJavaResult("SUCCESS");
  }

  /**
   * Adjust DB Recovery Area size by required Additional Size.
   *
   * @param oh OH of PDB or non-CDB
   * @param conName PDB or non-CDB name
   * @param run If set to {@code true} this will apply fix up.
   * @return Action of NEW_JAVA_FIX type
   * @throws Exception When it's unable to load recovery info or there is not enough usable space.
   */
  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
    String query;
    List<String> resultQuery;
    if (run) {
      RecoveryInfo ri = engine.getRecoveryInfo();

      // Check if limit (space_limit) is sufficient for new FRA size
      Long usableSpace = Utilities.getUsableSpace(engine.getUpgradeConfig().getDbName(),
          ri.getName(), sql, logger);

      // new storage quota to use
      Long new_spacelimit = ri.getMinFraSize() - ri.getUsed();

      if (usableSpace < new_spacelimit) {
        // insufficient storage attached to DIRECTORY ri.getName()
        logger.error(
            lang.entxt("MIN_RECOVERY_SIZE_UNAVAILABLE", new_spacelimit,
                ri.getName(), usableSpace),
            lang.txt("MIN_RECOVERY_SIZE_UNAVAILABLE", new_spacelimit,
                ri.getName(), usableSpace));
        throw new IOException(lang.entxt("MIN_RECOVERY_SIZE_UNAVAILABLE", new_spacelimit,
            ri.getName(), usableSpace));
      }

      // get space currently used
      query = "select '#'||space_used||'#' from sys.v$recovery_file_dest;";

      resultQuery = sql.quickSQL(conName, query);

      if ((resultQuery != null) && (!resultQuery.isEmpty())) {
        String[] atts = resultQuery.get(0).split("#");
        long spaceUsedAfterRunFixups = Long.parseLong(atts[1]);

        long newSpace = ri.getMinFraSize() + spaceUsedAfterRunFixups
            - ri.getUsed();
        String newSizeMB = (long) engine.convertUnits(ChecksEngine.Unit.Bytes, newSpace, ChecksEngine.Unit.MB)
            + "M";

        engine.fixUpPfile(
            "db_recovery_file_dest_size",
            newSizeMB, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
        engine.fixUpPfile(
            "db_recovery_file_dest_size",
            newSizeMB, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
      }
    }
    return Action.newJavaFix();
  }

}
