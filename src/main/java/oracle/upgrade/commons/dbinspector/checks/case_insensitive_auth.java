/*
 * Warns, before upgrades to targets below Version.V21, when the sec_case_sensitive_logon parameter
 * is FALSE. The PL/SQL block reads the parameter from V$SYSTEM_PARAMETER and prints FAILURE only
 * for that exact value.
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

// Flags a failure when the SEC_CASE_SENSITIVE_LOGON initialization parameter is set to FALSE.
@CheckInfo(contact = "MBLACK", fixable = false, lastModified = "05/13/17")
public class case_insensitive_auth extends Check {

    /**
     * Set as a warning that runs in a PDB, with no fix and no lower version bound.
     */
    public case_insensitive_auth(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Version.V21;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {

        // decode maps the exact text FALSE to 0 and any other value, NULL included, to 1. So TRUE
        // prints SUCCESS and FALSE prints FAILURE.
        String checkCode = engine.assemble(
            "DECLARE",
            "  sec_case_sensitive_logon           number;",
            "BEGIN",
            "  --",
            "  -- Get the value of the SEC_CASE_SENSITIVE_LOGON initialization parameter.",
            "  --",
            "  select decode (VALUE, 'FALSE', 0, 1) into sec_case_sensitive_logon",
            "    from SYS.V$SYSTEM_PARAMETER",
            "   where NAME='sec_case_sensitive_logon';",
            "",
            "  if (sec_case_sensitive_logon = 1) then",
            "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  else",
            "     DBMS_OUTPUT.PUT_LINE('FAILURE');",
            "  end if;",
            "END;",
            "/");
        return Action.newPlSqlAction(checkCode);
    }
}
