/*
 * Fails when a database user named XBRLSYS exists. It builds a PL/SQL block that counts matching
 * rows in sys.user$ and prints SUCCESS for zero and FAILURE otherwise, and returns the block as a
 * PL/SQL action. It applies from Version.V112 upward and has no fix.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith", fixable = false, lastModified = "08/08/18")
public class xbrl_version extends Check
{
    public xbrl_version(ChecksEngine engine)
    {
        super(engine);

        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Version.V112;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName)
    {
        // @formatter:off
        String checkCode = engine.assemble(
            "DECLARE",
                "ROWS NUMBER;",
            "BEGIN",
                "  EXECUTE IMMEDIATE 'SELECT COUNT(1) FROM sys.user$ "
                + "WHERE name=''XBRLSYS'''",
                "  INTO ROWS;",
                "  IF ROWS = 0 THEN",
                    "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                    "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                    "  END IF;",
        "END;", "/");
        // @formatter:on
        return Action.newPlSqlAction(checkCode);
    }
}
