/*
 * Warns when ORDIM types are present, using a check introduced in release V19. It emits a PL/SQL
 * block for the engine to run rather than checking in Java.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith",
          fixable = false,
          lastModified = "08/29/2018")
public class ordim_desupport extends Check {

  public ordim_desupport(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V19;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // Prints the C_ORACLE_HIGH_VERSION_0_DOTS token as the result when ORDIM_TYPE_COUNT is
    // nonzero, and SUCCESS otherwise. Exactly one line is printed either way.
    String checkCode = engine.assemble(
      "BEGIN",
      "",
      "  IF (ORDIM_TYPE_COUNT != 0)",
      "  THEN",
      "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_HIGH_VERSION_0_DOTS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  END IF;",
      "END;", "/");
    return Action.newPlSqlAction(checkCode);
  }
}
