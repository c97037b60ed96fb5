/*
 * Precheck that counts rows in sys.recyclebin$, printing SUCCESS when there are none and the count
 * otherwise. Its fixup purges DBA_RECYCLEBIN, and it is marked as a validation check with ERROR
 * severity.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "twhite", fixable = true, lastModified = "08/08/18")
public class purge_recyclebin extends Check {

  public purge_recyclebin(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.ERROR;
    weight = 127;

    isValidationCheck = true;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // A nonzero count is printed as the result text instead of FAILURE. For example, twelve rows
    // print 12.
    String checkCode = engine.assemble("DECLARE",
        "  obj_count NUMBER;",
        "BEGIN",
        "   EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.recyclebin$'",
        "     INTO obj_count;",
        "  IF (obj_count = 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE(obj_count);",
        "  END IF;",
        "END;",
        "/");
    
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
    // The purge statement is returned unchanged for every container and for both values of run.
    String fixUpCode = engine.assemble("PURGE DBA_RECYCLEBIN", "/");
    
    return Action.newPlSqlAction(fixUpCode);
  }
}
