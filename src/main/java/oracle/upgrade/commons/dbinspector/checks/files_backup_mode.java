/*
 * Pre-upgrade error check, for source versions from V102 up to but not including V121, that fails
 * when any datafile is still in backup mode. The PL/SQL block counts ACTIVE rows in sys.v$backup
 * and prints SUCCESS for zero, FAILURE otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "owner_d", fixable = false, lastModified = "05/14/17")
public class files_backup_mode extends Check {


  public files_backup_mode(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Version.V102;
    maxExcVersion = Version.V121;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    // rownum <= 1 stops the count at the first active file, so rows is only ever 0 or 1.
    String checkCode = engine.assemble(
      "DECLARE",
      "rows NUMBER;",
      "BEGIN",
      "  SELECT count(1) into rows FROM sys.v$backup  WHERE",
      "  status = 'ACTIVE' AND rownum <=1;",
      "  IF rows = 0 THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }
}
