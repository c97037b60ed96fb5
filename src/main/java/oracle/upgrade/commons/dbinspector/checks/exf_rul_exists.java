/*
 * Informational pre-upgrade check for EXF and RUL components registered in sys.registry$, with a
 * fixup that runs their removal scripts. checkCode returns a PL/SQL block that counts
 * SERVER-namespace registry rows whose cid is RUL or EXF and prints its verdict through
 * DBMS_OUTPUT. fixUpCode builds and runs a script only when run is true; otherwise it returns a
 * Java fix marker without touching the database.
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

@CheckInfo(contact = "owner_f", fixable = true, lastModified = "05/14/17")
public class exf_rul_exists extends Check {

  public exf_rul_exists(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V12101;
    removedInRelease = Version.V23;
    stage = Stage.PRECHECKS;
    severity = Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    // n_count starts at -1, but a failing query raises application error -20000 instead of keeping
    // that value. The block then stops with an INTERNAL_ERROR message rather than printing a
    // verdict.
    String checkCode = engine.assemble(
      "DECLARE",
      "  n_count NUMBER := -1;",
      "BEGIN",
      "  --",
      "  -- See if EXF and/or RUL components exist, they will be",
      "  -- removed during the upgrade so let them know they can remove them",
      "  -- before the upgrade.",
      "  --",
      "  BEGIN",
      "    EXECUTE IMMEDIATE",
      "       'SELECT count(*) FROM sys.registry$",
      "        WHERE (cid=''RUL'' OR cid=''EXF'')",
      "          AND namespace=''SERVER'''",
      "       INTO n_count;",
      "  EXCEPTION",
      "      WHEN OTHERS THEN",
      "        -- error executing the sql statement",
      "        RAISE_APPLICATION_ERROR(-20000, 'INTERNAL_ERROR: SQL error during exf_rul_exists_check');",
      "  END;",
      "  ",
      "  IF (n_count = 0) THEN",
      "    --",
      "    -- does not exist",
      "    --",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "",
      "  DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {

    if (!run)
      return Action.newJavaFix();

    String scriptName1 = "catnorul.sql";
    String scriptName2 = "catnoexf.sql";
    String localScript = String.join(Constants.FILE_SEP, uc.getTargetHome(), "rdbms", "admin");
    String script1 = "@@" + engine.getScriptToExecute(scriptName1, localScript);
    String script2 = "@@" + engine.getScriptToExecute(scriptName2, localScript);
    // Both scripts are resolved under the target home's rdbms/admin directory and joined with a
    // newline into one script. catnorul.sql therefore runs before catnoexf.sql in a single run for
    // the container.
    String catnoexf = String.join(Constants.NEW_LINE, script1, script2);
    runNotReRunnableScript(catnoexf, conName);
    return Action.newJavaFix();
  }

}
