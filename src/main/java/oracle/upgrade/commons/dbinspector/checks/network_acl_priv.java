/*
 * Produces a PL/SQL block that tests whether sys.net$_acl or sys.wallet$_acl holds any row,
 * printing SUCCESS when both are empty and FAILURE otherwise. The constructor sets maxExcVersion
 * to V121 while minIncVersion stays NONE.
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

@CheckInfo(contact = "rpang", fixable = false, lastModified = "08/08/18")
public class network_acl_priv extends Check {

  public network_acl_priv(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Version.V121;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }

  /**
   * Checks whether network or wallet ACLs exist in the database and reports a failure if any
   * are found.
   */
  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    String checkCode;
    // The rownum <= 1 filter caps each count at 0 or 1, so each query only tests for presence.
    // Each lookup swallows any error, which leaves its count at 0 when the table cannot be read.
    String[] codeLines = new String[]{
        "DECLARE",
        "  net_acl_count    NUMBER := 0;",
        "  wallet_acl_count NUMBER := 0;",
        "BEGIN",
        "  BEGIN",
        "    EXECUTE IMMEDIATE 'select count(*) from sys.net$_acl where rownum <= 1'",
        "       INTO net_acl_count;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "  ",
        "  BEGIN",
        "    EXECUTE IMMEDIATE 'select count(*) from sys.wallet$_acl where rownum <= 1'",
        "       INTO wallet_acl_count;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "  ",
        "  IF (net_acl_count = 0 AND wallet_acl_count = 0)",
        "  THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "  END IF;",
        "END;",
        "/",
    };

    checkCode = engine.assemble(codeLines);
    return Action.newPlSqlAction(checkCode);
  }
}
