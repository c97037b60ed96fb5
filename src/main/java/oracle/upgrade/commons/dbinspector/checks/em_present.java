/*
 * Pre-upgrade warning check for a registered EM component, with a fixup that runs the emremove.sql
 * script from the target home. checkCode counts sys.registry$ rows with cid 'EM' whose status is
 * outside the two excluded codes. It prints SUCCESS for zero rows and a message key otherwise.
 * fixUpCode does nothing but return a Java fix marker unless run is true.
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

@CheckInfo(contact = "owner_b", fixable = true, lastModified = "05/14/17")
public class em_present extends Check {


  public em_present(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V12101;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    String checkCode = engine.assemble(
      "DECLARE",
      "rows number;",
      "BEGIN",
      "  SELECT count(1) into rows FROM sys.registry$ WHERE cid='EM'",
      "  AND status NOT IN (99,8);",
      "  IF rows = 0 THEN",
      "    -- EM not here.",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT#DB_VERSION_4_DOTS');",
      "  END IF;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {

    // The removal script is only executed when the fixup is actually run.
    if (!run)
      return Action.newJavaFix();

    String scriptName = "emremove.sql";
    // The script is resolved under the target home's rdbms/admin directory, joined with the
    // platform file separator, and the result is prefixed with @@ to form the script-run command.
    String localScript = String.join(Constants.FILE_SEP, uc.getTargetHome(), "rdbms", "admin");
    String emremove = "@@" + engine.getScriptToExecute(scriptName, localScript);
    // The command runs against the container named by conName, the same one the check inspected.
    runNotReRunnableScript(emremove, conName);
    return Action.newJavaFix();
  }
}
