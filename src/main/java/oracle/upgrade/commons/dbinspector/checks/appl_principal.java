/*
 * Warns before upgrade when the XDB application-principal tables hold user data. It does this
 * through a PL/SQL block that counts rows in XDB.APP_USERS_AND_ROLES and XDB.APP_ROLE_MEMBERSHIP
 * and prints SUCCESS or the C_ORACLE_VERSION_REPORT token. The constructor bounds the check by
 * maxExcVersion and introducedInRelease and lets it run in pluggable databases.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/* 
 * Check for a non-empty XDB.APP_USERS_AND_ROLES or
 * XDB.APP_ROLE_MEMBERSHIP :
 * If either is non-empty, then the customer has stored
 * app-principal metadata somewhere in the database.
 */
@CheckInfo (
           contact = "cwhite", 
           fixable = false,
           lastModified = "07/24/18")
public class appl_principal extends Check
{

  public appl_principal(ChecksEngine engine) 
  {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V19;
    introducedInRelease = Version.V19;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName)
  {
    // Both counts share one handler that ignores any error, so a failing query leaves its count at
    // zero. One user-and-role row is tolerated for the AUTHENTICATED seed row. Counts of 1 and 0
    // give SUCCESS, while 2 and 0, or 1 and 1, give the report token.
    String checkCode = engine.assemble(
      "DECLARE",
      "  t_count_ur NUMBER := 0;",
      "  t_count_rm NUMBER := 0;",
      "  status  NUMBER;",
      "BEGIN",
      "  BEGIN",
      "    EXECUTE IMMEDIATE",
      "     'SELECT COUNT(*) FROM XDB.APP_USERS_AND_ROLES' INTO t_count_ur;",
      "    EXECUTE IMMEDIATE",
      "     'SELECT COUNT(*) FROM XDB.APP_ROLE_MEMBERSHIP' INTO t_count_rm;",
      "  EXCEPTION",
      "    WHEN OTHERS THEN NULL;",
      "  END;",
      "",
      "  -- Ignore the AUTHENTICATED record inserted at table creation.",
      "  -- Check for records the user may have added.",
      "  IF ((t_count_ur < 2) and (t_count_rm = 0)) THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
      "  END IF;",
      "END;",
      "/");

    return Action.newPlSqlAction(checkCode);
  }
}
