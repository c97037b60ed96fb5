/*
 * Pre-upgrade warning check and fixup for a leftover sys.enabled$indexes table. checkCode returns
 * a PL/SQL block that prints FAILURE when the table can be queried and SUCCESS when it cannot.
 * fixUpCode returns a block that drops the table. Both are handed back as PL/SQL Actions, and the
 * fixup builds its block whatever the run flag says.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "owner_d", fixable = true, lastModified = "05/14/17")
public class enabled_indexes_tbl extends Check {

  public enabled_indexes_tbl(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    // t_count >= 0 holds for any count, so status becomes 1 whenever the SELECT succeeds. A
    // missing table raises an error that the handler swallows, which leaves status at 0 and prints
    // SUCCESS.
    String checkCode = engine.assemble(
      "DECLARE",
      "  status  NUMBER := 0;",
      "  t_count   INTEGER;",
      "BEGIN",
      "    --",
      "    -- Check for pre-existing temporary table sys.enabled$indexes.",
      "    -- If it exists, then warn the user to DROP SYS.ENABLED$INDEXES.",
      "    --",
      "    BEGIN",
      "        EXECUTE IMMEDIATE 'SELECT COUNT(1) FROM sys.enabled$indexes'",
      "        INTO t_count;",
      "        IF (t_count >= 0) THEN",
      "            status := 1;",
      "        END IF;",
      "    EXCEPTION",
      "        WHEN OTHERS THEN NULL;",
      "    END;",
      "  ",
      "    IF (status = 0) THEN",
      "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "    ELSE",
      "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "    END IF;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {

    // SQLCODE -942 is the table-or-view-does-not-exist error, so a second run, or a table already
    // gone, passes quietly; any other error is re-raised.
    String checkCode = engine.assemble(
      "DECLARE",
      "BEGIN",
      "  EXECUTE IMMEDIATE 'DROP TABLE sys.enabled$indexes';",
      "  EXCEPTION WHEN OTHERS THEN IF SQLCODE = -00942 THEN NULL;",
      "  ELSE RAISE; END IF;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }
}
