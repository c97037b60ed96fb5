/*
 * Builds a PL/SQL block that decides whether Oracle Database Vault blocks patching SYS during
 * upgrade. The block prints 'SUCCESS' when the Vault option is FALSE or no DVSYS row with the
 * listed user# exists. Otherwise it prints 'SUCCESS' only if SYS holds DV_PATCH_ADMIN. In a
 * container other than ID 0 that grant must be common. Failing that, the output line is the target
 * version text.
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

@CheckInfo(
  contact="DEV4",
  fixable=false,
  lastModified="11/08/20"
)
public class dv_enabled extends Check {

  public dv_enabled(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V122;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  } 

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    String containerID = "     EXECUTE IMMEDIATE 'select sys_context(''USERENV'',''CON_ID'') from sys.dual' into container_id;";
    // dv_user starts at 1 and container_id at 0. When uc.isCdb() is false an empty line stands in
    // for the CON_ID query, so container_id stays 0 and the plain grant count runs. A CDB
    // container reports a nonzero CON_ID and takes the common = 'YES' branch. The failure line
    // embeds uc.getTargetVersion() inside quotes in the generated code.
    String checkCode = engine.assemble("DECLARE",
    "dv_state varchar2(32);",
    "dv_patch_granted number := 0;",
    "container_id number := 0;",
    "dv_user number := 1;",
    "BEGIN",
    "  EXECUTE IMMEDIATE 'select value from v$option where parameter = ''Oracle Database Vault''' into dv_state;",
    "  EXECUTE IMMEDIATE 'select count(*) from sys.user$ where user# = 1279990 and name = ''DVSYS''' into dv_user;",
    "  IF dv_state = 'FALSE' or  dv_user = 0 THEN",
    "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
    "  ELSE",
    uc.isCdb() ? "     EXECUTE IMMEDIATE 'select sys_context(''USERENV'',''CON_ID'') from sys.dual' into container_id;" : "",
    "     IF container_id = 0 THEN",
    "         EXECUTE IMMEDIATE 'select count(*) from sys.dba_role_privs where grantee = ''SYS'' and granted_role = ''DV_PATCH_ADMIN''' into dv_patch_granted;",
    "     ELSE ",
    "         EXECUTE IMMEDIATE 'select count(*) from sys.dba_role_privs where grantee = ''SYS'' and granted_role = ''DV_PATCH_ADMIN'' and common = ''YES''' into dv_patch_granted;",
    "     END IF;",
    "     IF dv_patch_granted <> 0 THEN",
    "         DBMS_OUTPUT.PUT_LINE('SUCCESS');",
    "     ELSE",
    "         DBMS_OUTPUT.PUT_LINE('" + uc.getTargetVersion() + "');",
    "     END IF;",
    "  END IF;",
    "END;",
    "/");  
    // The block is returned as a PL/SQL action rather than run here.
    return Action.newPlSqlAction(checkCode);
  }
}
