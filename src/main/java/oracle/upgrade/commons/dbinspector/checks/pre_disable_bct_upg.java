/*
 * Builds a PL/SQL block through engine.assemble that reads v$block_change_tracking, printing
 * SUCCESS when the status is DISABLED and FAILURE otherwise. The status is read only when
 * DB_IS_CDB is false or the expression from engine.dbIsRoot holds. Every other container prints
 * SUCCESS without reading it.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks that block change tracking is disabled.
 */
@CheckInfo(contact = "mbrown", fixable = false, lastModified = "07/16/20")
public class pre_disable_bct_upg extends Check {

  public pre_disable_bct_upg(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V122;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    String db_is_root = engine.getUpgradeConfig().isCdb()
        && conName.equals("CDB$ROOT") ? "TRUE" : "FALSE";
    String checkCode = engine.assemble("DECLARE",
        "  pre_ctwr_status VARCHAR2(10) := 'UNKNOWN';",
        "BEGIN",
        "  IF DB_IS_CDB = FALSE OR " + engine.dbIsRoot(conName) + " THEN",
        "    EXECUTE IMMEDIATE",
        "    'SELECT status FROM v$block_change_tracking' INTO pre_ctwr_status;",
        "    IF pre_ctwr_status = 'DISABLED' THEN",
        "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "      return;",
        "    ELSE",
        "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "      return;",
        "    END IF;",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "    return;",
        "  END IF;",
        "",
        "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "END pre_disable_bct_upg_check;",
        "/");

    // The returned action carries the script, and the line that the script prints is the check's
    // outcome.
    return Action.newPlSqlAction(checkCode);
  }
}
