/*
 * Warns before upgrade when apply milestones show transactions still in progress. It does this
 * through a PL/SQL block that checkCode returns and that prints SUCCESS or FAILURE. The check is
 * limited to a source range set by minIncVersion and maxExcVersion.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/* 
 * Check for in-progress apply transactions.
 */
@CheckInfo (
           contact = "dgreen", 
           fixable = false,
           lastModified = "12/09/20")
public class apply_progress_opt extends Check
{

  public apply_progress_opt(ChecksEngine engine) 
  {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Version.V12101;
    maxExcVersion = Version.V211;
    introducedInRelease = Version.V21;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName)
  {
    // A row counts when bit 1 of flags is set and bit 2 is clear, so flags 1 counts while flags 2
    // or 3 do not. The logical standby milestone table is read only if the streams table gave
    // zero. Any nonzero count prints FAILURE.
    String checkCode = engine.assemble(
      "DECLARE",
      "  cnt     NUMBER := 0;",
      "  status  NUMBER;",
      "BEGIN",
      "  SELECT COUNT(*) INTO cnt FROM sys.streams$_apply_milestone",
      "    WHERE (bitand(flags, 1) = 1) AND (bitand(flags, 2) != 2);",
      "",
      "  IF (cnt = 0) THEN",
      "    SELECT COUNT(*) INTO cnt FROM system.logstdby$apply_milestone",
      "      WHERE (bitand(flags, 1) = 1) AND (bitand(flags, 2) != 2);",
      "  END IF;",
      "",
      "  IF (cnt = 0) THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "   END IF;",
      "END;",
      "/");

    return Action.newPlSqlAction(checkCode);
  }
}
