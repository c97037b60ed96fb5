/*
 * Pre-upgrade error check that fails when sys.v$recover_file lists files needing recovery in the
 * container being checked. Unlike the PL/SQL checks, it runs its query directly through
 * sql.quickSQL and returns a Java result. That result is SUCCESS when the count is 0, otherwise
 * the engine's value for C_ORACLE_VERSION_REPORT.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "owner_g", fixable = false, lastModified = "05/14/17")
public class files_need_recovery extends Check {

  public files_need_recovery(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    String cRecoverNormal = "SELECT count(1) FROM sys.v$recover_file "
            + "WHERE ((error <> 'OFFLINE NORMAL') or (error is null)) and rownum <=1;";
    String cRecoverSeed = "SELECT count(1) FROM sys.v$recover_file "
            + "WHERE ((error <> 'OFFLINE NORMAL') or (error is null)) and rownum <=1;";
    String cRecoverRoot = "SELECT count(1) FROM sys.v$recover_file "
            + "WHERE (((error <> 'OFFLINE NORMAL') or (error is null)) and con_id = 1) and rownum <=1 ;";
    // Each query counts with rownum <= 1, so the first element of the returned list is 0 or 1.
    // PDB$SEED gets its own query and CDB$ROOT is limited to con_id 1. Files reported as
    // OFFLINE NORMAL are not counted by any of the queries.
    List<String> offlineFiles;
    if (conName.equals("PDB$SEED")) {
      offlineFiles = sql.quickSQL(conName, cRecoverSeed);
    } else if (conName.equals("CDB$ROOT")) {
      offlineFiles = sql.quickSQL(conName, cRecoverRoot);
    } else {
      offlineFiles = sql.quickSQL(conName, cRecoverNormal);
    }

    if (offlineFiles.get(0).equals("0"))
        return Action.newJavaResult("SUCCESS");
      else {
        return Action.newJavaResult(engine.val("C_ORACLE_VERSION_REPORT"));
      }
  }
}
