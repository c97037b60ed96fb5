/*
 * Reports whether the Ultra Search instance table holds data and offers the target home's
 * wkremov.sql script as the fix. The check returns a PL/SQL block whose output is either SUCCESS
 * or the text C_ORACLE_VERSION_REPORT. The upper version bound is Version.V112, and the fix
 * returns a script call only when run is true.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "jdoe",
    fixable = true,
    lastModified = "08/29/18")
public class ultrasearch_data extends Check {
  public ultrasearch_data(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V112;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // Any error from the count, a missing table included, is swallowed and leaves status at 0, so
    // the block prints SUCCESS; only a nonzero row count sets status to 1.
    String checkCode = engine.assemble(
      "declare", 
      "  status  NUMBER := 0;", 
      "  i_count INTEGER;", 
      "BEGIN" , 
      "  --", 
      "  -- Once Ultra Search instance is created, wk$instance table is populated.", 
      "  -- The logic determines if Ultra Search has data or not by looking up", 
      "  -- wk$instance table. WKSYS.WK$INSTANCE table exists when Ultra Search is", 
      "  -- installed. If it's not installed, WKSYS.WK$INSTANCE doesn't exist and the", 
      "  -- pl/sql block raises exception.", 
      "  --", 
      "  BEGIN", 
      "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM wksys.wk$instance'", 
      "      INTO i_count;", 
      "    -- count will be 0 when there are no rows in wksys.wk$instance", 
      "    -- Otherwise there is at least one row in", 
      "    -- and an ultra search warning should be displayed", 
      "    IF (i_count != 0) THEN", 
      "       status := 1;" ,
      "    END IF;", 
      "    EXCEPTION WHEN OTHERS THEN NULL;", 
      "  END;", 
      "" , 
      "  IF (status = 0) THEN", 
      "    dbms_output.put_line('SUCCESS');", 
      "  ELSE", 
      "    dbms_output.put_line('C_ORACLE_VERSION_REPORT');", 
      "   END IF;", 
      "END;",
      "/");
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
    if (!run) {
      return Action.newJavaFix();
    }
    String scriptName1 = "wkremov.sql";
    // The directory handed to the engine is the target home's rdbms/admin joined with the platform
    // file separator, and the returned script name is prefixed with @@ so the action runs it as a
    // script call.
    String localScript = String.join(Constants.FILE_SEP, uc.getTargetHome(), "rdbms", "admin");
    String script = "@@" + engine.getScriptToExecute(scriptName1, localScript);
    return Action.newPlSqlAction(script);
  }
}
