/*
 * Fails an error-severity precheck when AUDSYS owns an object named AUD$UNIFIED that passes the
 * filters, and offers a block that drops that table. Both methods return assembled PL/SQL for the
 * engine to run.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "cwhite",
        fixable = true,
        lastModified = "08/08/18")
public class uniaud_tab extends Check {

  public uniaud_tab(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.ERROR;
  }
	
  @Override
  public Action checkCode(String oh, String conName) {
    // The count keeps objects in namespace 1 or of type# 2, excludes type# 19, and requires bit
    // 4194304 of flags to be clear; any match prints FAILURE.
    String checkCode = engine.assemble(
      "DECLARE",                                                                                                                            
      "ROWS NUMBER;",
      "BEGIN",
      "  EXECUTE IMMEDIATE 'SELECT COUNT(1) FROM sys.obj$ o WHERE o.NAME = ''AUD$UNIFIED''",
      "    and ((o.namespace = 1 or o.type# = 2) and o.type# != 19) and o.owner# IN ",
      "    (select u.user# from sys.user$ u where u.name = ''AUDSYS'') ",
      "    and (bitand(o.flags, 4194304) != 4194304)' INTO ROWS;",
      "  IF ROWS = 0 THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  else",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "END;",
      "/");
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
    // ORA-00942 (table or view does not exist) is ignored, so the fix still succeeds when the
    // table is already gone; any other error is raised again.
    String checkCode = engine.assemble(
    	    "DECLARE",
    	    "BEGIN",
    	    " EXECUTE IMMEDIATE 'DROP TABLE AUDSYS.AUD$UNIFIED';",
    	    " EXCEPTION WHEN OTHERS THEN IF SQLCODE = -00942 THEN NULL;",
    	    " ELSE RAISE; END IF;",
    	    "END;",
    	    "/");
    return Action.newPlSqlAction(checkCode);
  }

}
