/*
 * Builds an anonymous PL/SQL block and returns it as a PL/SQL action. The block counts three
 * things: materialized views in sys.all_mviews whose staleness is not FRESH, rows in
 * sys.sumdelta$, and sys.obj$ rows of type 42 joined to sys.sum$ where bitand(mflags, 8) = 8. It
 * prints SUCCESS only when all three counts are zero, and FAILURE otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "sramakri", fixable = false, lastModified = "11/16/18")
public class mv_refresh extends Check {

  public mv_refresh(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }

  /**
   * Queries for the status of mviews in the database.
   */
  @Override
  public Action checkCode(String oh, String conName) {

    String checkCode;
    // Each count runs through EXECUTE IMMEDIATE inside its own block whose WHEN OTHERS handler
    // discards any error. A dictionary object that cannot be queried therefore leaves its count at
    // 0 and does not stop the remaining queries.
    String[] codeLines = new String[]{
        "DECLARE",
        "  num_notfresh_mvs    NUMBER := 0;",
        "  num_sumdelta_rows   NUMBER := 0;",
        "  num_refinprog_mvs   NUMBER := 0;",
        "BEGIN",
        "  ",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "     'select count(*) from (select mview_name from sys.all_mviews where staleness",
        "      <> ''FRESH'')' into num_notfresh_mvs;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "     'select count(*) from sys.sumdelta$' into num_sumdelta_rows;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "     'select count(*) from",
        "      (SELECT u.name owner, o.name mview_name",
        "      FROM sys.obj$ o, sys.user$ u, sys.sum$ s",
        "      WHERE o.type# = 42 AND o.owner# = u.user# and s.obj# = o.obj#",
        "            and bitand(s.mflags, 8) = 8)' into num_refinprog_mvs;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "",
        "  IF (num_notfresh_mvs = 0"
            + " AND num_sumdelta_rows = 0"
            + " AND num_refinprog_mvs = 0)"
            + "",
        "  THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "  END IF;",
        "  ",
        "END;",
        "/",
    };

    // The lines are joined by the engine into one script. The trailing "/" line follows the
    // SQL*Plus convention for ending a PL/SQL block so it is sent as one unit.
    checkCode = engine.assemble(codeLines);
    return Action.newPlSqlAction(checkCode);
  }

}
