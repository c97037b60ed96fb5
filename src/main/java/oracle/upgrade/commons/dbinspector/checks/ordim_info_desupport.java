/*
 * Informational counterpart of ordim_desupport: it reports when no ORDIM types exist but an ORDIM
 * row is still registered in registry$. The check is a PL/SQL block assembled by the engine and is
 * introduced in release V19.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "bjones",
          fixable = false,
          lastModified = "09/12/2019")
public class ordim_info_desupport extends Check {

  public ordim_info_desupport(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V19;
    stage = Stage.PRECHECKS;
    severity = Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // The registry$ count runs only when ORDIM_TYPE_COUNT is zero, so this check and
    // ordim_desupport never both report. The early return keeps SUCCESS from being printed after
    // the token.
    String checkCode = engine.assemble(
      "DECLARE",
      "  ordim_install  NUMBER := 0;",
      "BEGIN",
      "",
      "  IF (ORDIM_TYPE_COUNT = 0)",
      "  THEN",
      "    EXECUTE IMMEDIATE 'select count(*) from registry$ where CID=''ORDIM'' '",
      "    into ordim_install;",
      "    IF (ordim_install != 0)",
      "    THEN",
      "      DBMS_OUTPUT.PUT_LINE('C_ORACLE_HIGH_VERSION_0_DOTS');",
      "      return;",
      "    END if;",
      "  END IF;",
      "",
      "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "",
      "END ordim_info_desupport_check;", "/");
    return Action.newPlSqlAction(checkCode);
  }
}
