/*
 * Precheck, with minIncVersion V18, that fails when any user's profile sets
 * PASSWORD_VERIFY_FUNCTION to VERIFY_FUNCTION or VERIFY_FUNCTION_11G, and passes otherwise. The
 * decision is made inside the PL/SQL block, and the block prints only SUCCESS or FAILURE.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "rgreen", fixable = false, lastModified = "09/12/2019")
public class pwd_vfn_func extends Check {

  public pwd_vfn_func(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Version.V18;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V21;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // ROWNUM = 1 caps the count at one matching user, so only existence is tested. The result does
    // not list which users or profiles match.
    String checkCode = engine.assemble("DECLARE",
        "  users_with_invalid_pwd_vfn_fn           number := 0;",
        "BEGIN",
        "  --",
        "  -- Get users with profiles using a deprecated value",
        "  -- for the PASSWORD_VERIFY_FUNCTION clause.",
        "  --",
        "  select count(*) into users_with_invalid_pwd_vfn_fn from sys.dba_users",
        "    where profile in ( select profile from sys.dba_profiles",
        "                       where resource_name = 'PASSWORD_VERIFY_FUNCTION'",
        "                       and (LIMIT = 'VERIFY_FUNCTION'",
        "                         OR LIMIT = 'VERIFY_FUNCTION_11G'))",
        "    and ROWNUM = 1;",
        "",
        "  if (users_with_invalid_pwd_vfn_fn = 0) then",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "    return;",
        "  end if;",
        "",
        "  DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "END pwd_vfn_func_check;",
        "/"); 
     
    // The result is the single line that the block prints, with no count and no names.
    return Action.newPlSqlAction(checkCode);
  }
}
