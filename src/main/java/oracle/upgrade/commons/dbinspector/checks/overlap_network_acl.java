/*
 * Fails when network ACL entries for the same host have port ranges that overlap without being
 * identical, for versions bounded by V11107 and V121. The test is a PL/SQL block assembled by the
 * engine that prints SUCCESS or the C_ORACLE_VERSION_REPORT token.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "cwhite",
           fixable = false,
           lastModified = "12/07/18")

public class overlap_network_acl extends Check {

   public overlap_network_acl(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Version.V11107;
    maxExcVersion = Version.V121;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) {

    // The self-join skips pairs with identical ranges, which also skips each row paired with
    // itself. It matches pairs where an end of one range lies inside the other: on one host, 80-90
    // and 85-100 match because 85 lies in 80-90. When no pair exists, SELECT INTO raises
    // NO_DATA_FOUND, which the handler swallows, so the flag stays 0 and SUCCESS is printed.
    String checkCode = engine.assemble(
        "DECLARE",
        "  overlap_acl_exists NUMBER := 0;",
        "BEGIN",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "      'select 1 from sys.dual where exists",
        "      (select * from sys.net$_acl n1, sys.net$_acl n2",
        "        where n1.host = n2.host and",
        "        not (n1.lower_port = n2.lower_port and n2.upper_port = n1.upper_port) and",
        "        ((n1.lower_port <= n2.lower_port and n2.lower_port <= n1.upper_port) or",
        "         (n1.lower_port <= n2.upper_port and n2.upper_port <= n1.upper_port) or",
        "         (n2.lower_port <= n1.lower_port and n1.lower_port <= n2.upper_port) or",
        "         (n2.lower_port <= n1.upper_port and n1.upper_port <= n2.upper_port)))'",
        "      INTO overlap_acl_exists;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "  ",
        "  IF (overlap_acl_exists = 0)",
        "  THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
        "  END IF;"
       ,"END;",
       "/");

    return Action.newPlSqlAction(checkCode);
  }
}
