/*
 * Flags, as a precheck warning, a database whose server registry still holds an AMD entry, and can
 * remove that entry by running catnoamd.sql from the target home. checkCode returns a PL/SQL block
 * for the engine to run, and the lines it prints form the result. fixUpCode runs the script only
 * when asked to. Both methods rely on the engine, one to assemble the code and the other to locate
 * the script.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Does AMD Exists
 *
 * The fixup runs catnoamd.sql from the target home's olap/admin directory.
 */
@CheckInfo (
           contact = "JDOE", 
           fixable = true,
           lastModified = "05/13/17")
public class amd_exists extends Check
{

  public amd_exists(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion     = Constants.NONE;
    maxExcVersion     = Constants.NONE;

    stage = Stage.PRECHECKS;
    severity = Check.Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName)
           throws SQLException
  {
    // The registry lookup swallows every error, so a missing AMD row leaves n_status at -1 and the
    // SUCCESS line is written. The DB_VERSION_4_DOTS line is written whether or not the row
    // exists.
    String checkCode = engine.assemble(
      "DECLARE",
      "  n_status NUMBER := -1;",
      "BEGIN",
      "  --",
      "  -- Is AMD around?",
      "  --",
      "  BEGIN",
      "    EXECUTE IMMEDIATE",
      "       'SELECT  status FROM sys.registry$ WHERE cid=''AMD''",
      "          AND namespace=''SERVER'''",
      "       INTO n_status;",
      "  EXCEPTION",
      "      WHEN OTHERS THEN NULL; -- AMD not in registry",
      "  END;",
      "",
      "  IF (n_status = -1) THEN",
      "    -- AMD not in registry",
      "    -- or output is XML, return success",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  END IF;",
      "",
      "  --",
      "  -- This is a manual only check",
      "  --",
      "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
      "END;",
      "/");

    return Action.newPlSqlAction(checkCode);
  }


  @Override
  public Action fixUpCode(String oh, String conName, boolean run)
           throws SQLException
  {
    // With run false nothing is executed, and only the fix action is returned.
    if (!run)
    {
      return Action.newJavaFix();
    }

    String scriptName = "catnoamd.sql";
    // The target home, olap and admin are joined with the file separator. The engine gets this
    // folder along with the script name and returns the path to run, and the @@ prefix turns that
    // path into a script call.
    String localScript = String.join(Constants.FILE_SEP, uc.getTargetHome(), 
                                     "olap", "admin");
    String catnoamd = "@@" + 
      engine.getScriptToExecute(scriptName, localScript);

    runNotReRunnableScript(catnoamd, conName);

    return Action.newJavaFix();
  }

}
