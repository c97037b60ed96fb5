/*
 * Pre-upgrade ERROR check on the global METHOD_OPT statistics preference, which it reads through
 * dbms_stats.get_param and flags when the value contains a FOR COLUMNS clause. checkCode builds a
 * PL/SQL block that prints SUCCESS or the offending preference text. fixUpCode builds a block that
 * resets the global preference to NULL. Both methods only assemble script text and wrap it in a
 * PL/SQL Action; neither executes anything itself.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "DEVA", fixable = true, lastModified = "05/13/17")
public class dbms_stats_method_opt extends Check {
    public dbms_stats_method_opt(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // regexp_like matches case-insensitively and allows one or more spaces, so a value such as
        // 'for  columns size 1' fails the check. A null preference counts as valid. On failure the
        // printed line is the preference value itself, not a fixed token, so the report shows
        // exactly what was set.
        String checkCode =
            engine.assemble("DECLARE",
                            "  pvalue    varchar2(32000);        -- global preference value",
                            "  valid     boolean;                -- is preference value valid?",

                            "BEGIN",

                            "  ",
                            "  -- This script may run against db that does not have get_prefs function.",
                            "  -- So use old get_param function.",
                            "  pvalue := dbms_stats.get_param('METHOD_OPT');",

                            "",
                            "  -- Check if global prefrence has FOR COLUMNS clause",
                            "  IF (pvalue is not null and regexp_like(pvalue, 'FOR[ ]+COLUMNS', 'i'))",
                            "  THEN",
                            "    valid := false;",
                            "  else",
                            "    valid := true;",
                            "  END IF;",
                            "  ",
                            "  IF (valid)",
                            "  THEN",
                            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                            "  ELSE",
                            "    DBMS_OUTPUT.PUT_LINE(pvalue);",
                            "  END IF;",
                            "  ",
                            "END;",
                            "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        // Setting the global METHOD_OPT preference to NULL removes the FOR COLUMNS value that
        // checkCode looks for. Any error is re-raised, so the block ends with that error instead
        // of hiding it.
        String checkCode =
            engine.assemble("DECLARE",
                            "BEGIN",
                            "    SYS.DBMS_STATS.SET_GLOBAL_PREFS('METHOD_OPT',NULL);",
                            "EXCEPTION WHEN OTHERS THEN ",
                            "    RAISE;",
                            "END;",
                            "/");
        return Action.newPlSqlAction(checkCode);
    }
}
