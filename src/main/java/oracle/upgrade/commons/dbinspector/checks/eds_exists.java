/*
 * Post-upgrade warning check that counts rows in sys.dba_logstdby_eds_tables. It returns a PL/SQL
 * block that prints SUCCESS through DBMS_OUTPUT when there are none, and a message key otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "owner_a", fixable = false, lastModified = "07/24/18")
public class eds_exists extends Check {


  public eds_exists(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    // The exclusive upper bound and the introduced-in release are both V19, so together they limit
    // which source versions the check is considered for.
    maxExcVersion = Version.V19;
    introducedInRelease = Version.V19;
    stage = Stage.POSTCHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) {

    // The query runs through EXECUTE IMMEDIATE so the block still compiles when the view is
    // absent; any error is swallowed and leaves t_count at 0, which reports SUCCESS.
    String checkCode = engine.assemble(
      "DECLARE",
      "  t_count NUMBER := 0;",
      "  status  NUMBER;",
      "BEGIN",
      "  BEGIN",
      "    EXECUTE IMMEDIATE",
      "     'SELECT COUNT(*) FROM sys.dba_logstdby_eds_tables'",
      "   INTO t_count;",
      "  EXCEPTION",
      "     WHEN OTHERS THEN NULL;",
      "  END;",
      "",
      "  IF (t_count = 0) THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_HIGH_VERSION_0_DOTS');",
      "  END IF;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }

}
