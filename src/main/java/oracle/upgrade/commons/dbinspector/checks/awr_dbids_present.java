/*
 * Flags AWR control rows whose dbid differs from the current database's dbid. It runs after the
 * upgrade for the range Version.V102 to Version.V121. Its fix runs the awrupd12.sql script taken
 * from the target home.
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

@CheckInfo(contact = "LWHITE",
        fixable = false,
        lastModified = "05/13/17"
)
public class awr_dbids_present extends Check {

    public awr_dbids_present(ChecksEngine engine) {
        super(engine);
        
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Version.V102;
        maxExcVersion = Version.V121;
        stage = Stage.POSTCHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {

        // Prints SUCCESS only when no row of sys.wrm$_wr_control has a foreign dbid. One such row
        // is enough to print FAILURE.
        String checkCode = engine.assemble(
            "DECLARE",
            "rows NUMBER;",
            "BEGIN",
            "  EXECUTE IMMEDIATE 'SELECT count(1) FROM sys.wrm$_wr_control",  
            "    WHERE dbid != (SELECT dbid FROM sys.v$database)' INTO rows;",
            "  IF rows = 0 THEN",
            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  ELSE",
            "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
            "  END IF;",
            "END;",
            "/");
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * When run is false, this returns only a Java fix marker. When run is true, it builds a
     * SQL*Plus script that defines the dbid substitution variable and then runs awrupd12.sql with
     * @@. The script path comes from engine.getScriptToExecute, given the target home's
     * rdbms/admin directory joined with the file separator.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        if (!run) {
            return Action.newJavaFix();
        }
        String scriptName = "awrupd12.sql";

        String localScript = String.join(Constants.FILE_SEP, uc.getTargetHome(), "rdbms", "admin");

        String awrupd12SQL = "@@" + engine.getScriptToExecute(scriptName, localScript);
        String awrupd12 = String.join(Constants.NEW_LINE, "define dbid = '';", awrupd12SQL);
        return Action.newPlSqlAction(awrupd12);

    }

}
