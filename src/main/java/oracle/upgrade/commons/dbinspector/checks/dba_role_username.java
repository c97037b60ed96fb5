/*
 * Fails when any grantee of the DBA role has a name containing a hyphen, underscore, dot or at
 * sign. The count of such grantees is printed as the result. The check is introduced in
 * Version.V21 and has error severity.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "author5", fixable = false, lastModified = "01/17/20")
public class dba_role_username extends Check{

    public dba_role_username(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V21;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.ERROR;
    }
    
    @Override
    public Action checkCode(String oh, String conName) {
        // The Java "\\." puts \. into the SQL pattern. For a nonzero count the output is just the
        // number, for example 3 when three DBA grantees match.
        String checkCode = engine.assemble(
                "DECLARE",
                "  users_with_special_char           number := 0;",
                "BEGIN",
                "  select count(*) into users_with_special_char from dba_role_privs",
                "    where granted_role = 'DBA' and REGEXP_INSTR(grantee, '[-_\\.@]') <> 0;",
                "  if (users_with_special_char = 0) then",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  end if;",
                "",
                "  DBMS_OUTPUT.PUT_LINE(users_with_special_char);",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
