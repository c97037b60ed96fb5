/*
 * Decides in Java whether the file system holding the fast recovery area has enough free space for
 * the upgrade. It returns 'SUCCESS' when no recovery area is set, when the database is not in
 * ARCHIVELOG mode, or when the area's configured size is already judged too small. The data comes
 * from engine.getRecoveryInfo(), the pfile value of db_recovery_file_dest_size, and
 * Utilities.getUsableSpace. A failure is a single '#'-separated string of ten fields, ending with
 * the shortfall.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
  contact="dev2",
  fixable=false,
  lastModified="07/26/19"
)
public class disk_space_for_recovery_area extends Check {

  private final Language lang = Language.getInstance();
  
  /**
   * This is not PDB-compatible, runs only under RunScope.AUTOUPGRADE, and is reported as an ERROR.
   */
  public disk_space_for_recovery_area(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
    runScope = RunScope.AUTOUPGRADE;
  } 

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    RecoveryInfo ri = engine.getRecoveryInfo();

    // With no recovery area configured there is nothing to measure.
    if(!ri.get_db_fra_set()) 
    {
      return Action.newJavaResult("SUCCESS"); 
    }

    String db_log_mode = engine.db_log_mode();
    // ARCHIVELOG is matched case-insensitively, and every other log mode falls through to the
    // final 'SUCCESS'.
    if (db_log_mode.equalsIgnoreCase("ARCHIVELOG"))
    {
      String db_recovery_modes = "archivelog mode";
      String db_recovery_logs = (ri.get_is_archivelog_in_fra()) 
        ? "archived logs" : "";
      // Any flashback value other than "0" counts as on. For example, flashback on with archived
      // logs in the area gives "archived and flashback logs", and flashback on without them gives
      // "flashback logs".
      if ( !engine.db_flashback_on().equalsIgnoreCase("0"))
      {
        db_recovery_modes = "archivelog and flashback";
        db_recovery_logs = (ri.get_is_archivelog_in_fra()) 
          ? "archived and flashback logs" : "flashback logs";
      }

      // find DB_RECOVERY_FILE_DEST_SIZE from pfile
      String pFileParamValue = engine.getParamFromPFile("db_recovery_file_dest_size", PFileScope.DURING_UPGRADE);
      // A null result means the pfile does not set the parameter for the DURING_UPGRADE scope.
      boolean paramInpFile = pFileParamValue != null;

      // compute size in MB if db_recovery_file_dest_size must be increased
      String newSizeMB = (long)engine.convertUnits(ChecksEngine.Unit.Bytes, ri.getMinFraSize(),ChecksEngine.Unit.MB)+"M";
      
      // This is a boxed Boolean, and one of the branches below always assigns it before it is
      // unboxed in the test before the final return. The newSizeMB string just above casts to
      // long, which drops any fraction of a megabyte before "M" is added.
      Boolean minRecoveryAreaSizeCheckWillSucceed = null;  

      boolean pfileSizeInsufficient;
      // Both sides go through engine.convertToBytes, so a pfile value in any unit is compared with
      // the megabyte string on the same scale.
      if(paramInpFile &&
         ( engine.convertToBytes(pFileParamValue) >= engine.convertToBytes(newSizeMB) ))
      {
          minRecoveryAreaSizeCheckWillSucceed = true;
          pfileSizeInsufficient = false;
      }
      else
      {
          pfileSizeInsufficient = true;
      }

      /* If db_recovery_file_dest_size in the pfile is at least
       * minFraSize, the size check will succeed.
       * Otherwise, decide from the recovery area information.
       */
      if (pfileSizeInsufficient )
      {
        boolean currentFraSizeSufficient;
        // Without a large enough pfile value, the size counts as enough only when no additional
        // size is needed and minFraSize fits within the current limit.
        currentFraSizeSufficient = (ri.getAdditionalSize() <= 0 &&
            ri.getMinFraSize() <= ri.getLimit());

        if(currentFraSizeSufficient) minRecoveryAreaSizeCheckWillSucceed = true;
        else
          minRecoveryAreaSizeCheckWillSucceed = false;
      }

      // Freespace check
      long usableSpace;
      // Measures the usable space at the recovery area location named by ri.getName().
      usableSpace = Utilities.getUsableSpace(engine.getUpgradeConfig().getDbName(),
                          ri.getName(), sql, logger);

      // The free-space need is ri.getMinFreespaceReqd(), a separate figure from minFraSize.
      boolean usableSpaceNotSufficient = (usableSpace < ri.getMinFreespaceReqd());

      // A failure is reported only when the size test passes but the disk cannot hold it. For
      // example, 10G required and 6G usable puts 4G in the last field.
      if (minRecoveryAreaSizeCheckWillSucceed && usableSpaceNotSufficient)
      {
        return Action.newJavaResult(
            db_recovery_modes + "#" +
            db_recovery_logs + "#" +
            ri.getName()     + "#" +
            engine.displayBytes(ri.getLimit()) + "#" +
            engine.displayBytes(ri.getUsed()) + "#" +
            engine.displayBytes(ri.getAvail()) + "#" +
            engine.displayBytes(ri.getMinFraSize()) + "#" +
            engine.displayBytes(usableSpace) + "#" +
            engine.displayBytes(ri.getMinFreespaceReqd()) + "#" +
            engine.displayBytes(ri.getMinFreespaceReqd()-usableSpace)
        );
      } else {
        // Either there is enough usable space
        // or the recovery area size is not sufficient
        return Action.newJavaResult("SUCCESS");
      }

    } else {
      return Action.newJavaResult("SUCCESS"); 
    }
  }
}
