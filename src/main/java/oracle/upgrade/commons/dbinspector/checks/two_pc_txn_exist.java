/*
 * Fails an error-severity precheck when sys.dba_2pc_pending holds any row, returning a PL/SQL
 * block for the engine to run; no fix is offered.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "jdoe",
    fixable = false,
    lastModified = "12/07/18")

public class two_pc_txn_exist extends Check {
  public two_pc_txn_exist(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // The rownum <= 1 filter stops counting after one row, so rows is 0 or 1, and SUCCESS is
    // printed only for an empty table.
    String checkCode = engine.assemble(
      "DECLARE", 
      "rows   NUMBER;", 
      "BEGIN", 
      "  SELECT count(1) into rows FROM sys.dba_2pc_pending",
      "  WHERE rownum <=1;",
      "  IF rows = 0 THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "END;",
      "/");
    return Action.newPlSqlAction(checkCode);
  }
}
