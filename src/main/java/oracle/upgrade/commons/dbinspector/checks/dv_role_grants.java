/*
 * Precheck that lists Database Vault roles granted outside their allowed grantees. These are
 * DV_PUBLIC given to anyone besides DV_OWNER, SYS, DVSYS or PUBLIC, and DV_REALM_OWNER or
 * DV_REALM_RESOURCE given to anyone but SYS. It prints the distinct role names joined by commas,
 * or 'SUCCESS' when none are found.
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
  contact="dev4",
  fixable=false,
  lastModified="07/16/20"
)
public class dv_role_grants extends Check {

  /**
   * Covered source versions end before Version.V231, and a hit is an ERROR.
   */
  public dv_role_grants(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V231;
    introducedInRelease = Version.V21;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  } 

  @Override
  public Action checkCode(String oh, String conName) {

    // Because of the UNIQUE and ORDER BY, each role appears once, in alphabetical order. An empty
    // string is NULL in Oracle, so the first fetch is added without a leading comma. An example
    // output is 'DV_PUBLIC,DV_REALM_OWNER'. If no row is fetched, granted_roles stays NULL and the
    // early return prints 'SUCCESS'.
    String checkCode = engine.assemble("DECLARE",
    "  granted_roles     varchar2(100) := '';",
    "  t_role            varchar2(30) := '';",
    "  c_groles          SYS_REFCURSOR;",
    "BEGIN",
    "  OPEN c_groles FOR",
    "    select unique granted_role",
    "    from dba_role_privs",
    "    where (granted_role = 'DV_PUBLIC' and",
    "           grantee not in ('DV_OWNER', 'SYS', 'DVSYS', 'PUBLIC')) or",
    "          (granted_role in ('DV_REALM_OWNER', 'DV_REALM_RESOURCE') and",
    "           grantee <> 'SYS')",
    "    order by granted_role;",
    "",
    "  LOOP",
    "    FETCH c_groles INTO t_role;",
    "    EXIT WHEN c_groles%NOTFOUND;",
    "",
    "    if (granted_roles is null) then",
    "      granted_roles := granted_roles||t_role;",
    "    else",
    "      granted_roles := granted_roles||','||t_role;",
    "    end if;",
    "  END LOOP;",
    "",
    "  CLOSE c_groles;",
    "",
    "  if (granted_roles is null) then",
    "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
    "    return;",
    "  end if;",
    "",
    "  DBMS_OUTPUT.PUT_LINE(granted_roles);",
    "END dv_role_grants_check;",
    "/");
    // The block is returned as a PL/SQL action, not executed here.
    return Action.newPlSqlAction(checkCode);
  }
}
