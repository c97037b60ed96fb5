/*
 * Post-upgrade informational check that prints 'FAILURE' when the DV component is loaded in the
 * registry and its 'SIMULATION LOGS' progress value says the old simulation logs were moved to
 * dvsys.old_simulation_log$. Otherwise it prints 'SUCCESS'.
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

@CheckInfo(
  contact = "DEV6",
  fixable = false,
  lastModified = "05/14/17"
)
public class dv_simulation extends Check {

  /**
   * It applies from Version.V12201 up, runs in POSTCHECKS, and is only INFO.
   */
  public dv_simulation(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Version.V12201;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V18;
    stage = Stage.POSTCHECKS;
    severity = Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    // The progress value must match the message text exactly. A NULL progress value makes the
    // comparison unknown, so the ELSE branch prints 'SUCCESS'.
    String checkCode = engine.assemble(
    "DECLARE",
    "BEGIN",
    "    IF ((sys.dbms_registry.is_loaded('DV') IS NOT NULL) AND",
    "        (sys.dbms_registry.get_progress_value('DV', 'SIMULATION LOGS') =",
    "  'The existing simulation logs have been moved to dvsys.old_simulation_log$'))",
    "    THEN",
    "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
    "    ELSE",
    "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
    "    END IF;",
    "END;",
    "/");

    return Action.newPlSqlAction(checkCode);
  }

}
