/*
 * Reports at info level whether any ORDIMAGEINDEX domain indexes exist, with maxExcVersion set to
 * V11204. It emits a PL/SQL block that prints SUCCESS or the C_ORACLE_VERSION_REPORT token.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe",
          fixable = false,
          lastModified = "12/15/18")
public class ordimageindex extends Check {

  public ordimageindex(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V11204;
    stage = Stage.PRECHECKS;
    severity = Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    // Any error raised by the count is swallowed and leaves t_count at 0, so a failing query
    // yields SUCCESS. One or more matching domain indexes yields the report token instead.
    String checkCode = engine.assemble(
      "DECLARE",
      "  t_count NUMBER := 0;",
      "  status  NUMBER;",
      "BEGIN",
      "  --",
      "  -- The upgrade will remove them, so the misc warning section will",
      "  -- let them know.",
      "  --",
      "  BEGIN",
      "    EXECUTE IMMEDIATE",
      "     'SELECT COUNT(*) FROM sys.dba_indexes WHERE index_type = ''DOMAIN''",
      "         and ityp_name = ''ORDIMAGEINDEX'''",
      "   INTO t_count;",
      "  EXCEPTION",
      "     WHEN OTHERS THEN NULL;",
      "  END;",
      "  ",
      "  IF (t_count = 0) THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
      "  END IF;",
      "END;", "/");
    return Action.newPlSqlAction(checkCode);
  }
}
