/*
 * Builds a PL/SQL block that counts SERVER-namespace rows in sys.registry$ whose version is null.
 * Rows with status 8 or 99 and the desupported server components are not counted. The block prints
 * SUCCESS on a zero count and FAILURE otherwise, and the engine runs it as a PL/SQL action.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "author3", fixable = false, lastModified = "04/29/21")
public class component_version_is_null extends Check {

    public component_version_is_null(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V23;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.ERROR;
    }
    
    @Override
    public Action checkCode(String oh, String conName) {
        // The query sits inside an EXECUTE IMMEDIATE string literal, so every quote within it is
        // doubled. The component list is spliced in already doubled for the same reason.
        String checkCode = engine.assemble(
             "DECLARE",
             "rows NUMBER;",
             "BEGIN",
             "  EXECUTE IMMEDIATE 'select count(*) from sys.registry$",
             "   where namespace = ''SERVER'' AND status NOT IN (8, 99)", 
              "  AND cid NOT IN (" + getDesupportedComponents() + ") AND version is NULL' INTO rows;", 
             "  IF rows = 0 THEN",
             "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
             "  ELSE",
             "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
             "  END IF;",
             "END;",
             "/");
        return Action.newPlSqlAction(checkCode);
    }

    // Quoted for use inside the EXECUTE IMMEDIATE string literal
    private static String getDesupportedComponents() {
        // Example: components A and B yield ''A'',''B'', which the dynamic SQL reads as 'A','B'.
        return "''" + String.join("'',''", Constants.DESUPPORTED_SERVER_COMPONENTS) + "''";
    }
}
