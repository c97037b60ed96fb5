/*
 * Flags valid dependent objects whose parent timestamp recorded in sys.dependency$ differs from
 * the valid parent's stime in sys.obj$, and supplies a PL/SQL block that tries to recompile each
 * such dependent. The constructor registers it as a fixable, PDB-compatible postcheck of warning
 * severity. checkCode runs the count itself through sql.quickSQL and turns the first output line
 * into a Java result, except in a pre stage, where it returns a block that only prints FAILURE.
 * fixUpCode does no database work; it returns the assembled block for the engine to run.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "jdoe",
        fixable = true,
        lastModified = "09/28/20")

public class timestamp_mismatch extends Check {

    public timestamp_mismatch(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V112;
        stage = Stage.POSTCHECKS;
        severity = Check.Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        logger.info(lang.entxt("START"));

        // In a pre stage the database is not queried at all, and the returned block prints FAILURE
        // unconditionally, so the check always reports as failed there.
        if (engine.getStage().isPre()) {
            String chkCode = String.join(Constants.NEW_LINE,
                    "    BEGIN ",
                    "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
                    "END;",
                    "/");
            return Action.newPlSqlAction(chkCode);
        }
        // Rows are counted only where both the dependent and the parent have status 1 and the
        // parent's stime differs from the p_timestamp stored on the dependency row; the block
        // prints SUCCESS only when that count is 0.
        List<String> result = sql.quickSQL(conName, String.join(Constants.NEW_LINE,
                "DECLARE",
                "    TS_MISMATCH_COUNT  NUMBER := 0;",
                "    TS_MISMATCH_QUERY VARCHAR2(300) := 'select count(1)",
                "        from sys.obj$ do, sys.dependency$ d, sys.obj$ po",
                "        where P_OBJ#=po.obj#(+)",
                "        and D_OBJ#=do.obj#",
                "        and do.status=1 /*dependent is valid*/",
                "        and po.status=1 /*parent is valid*/",
                "        and po.stime!=p_timestamp /*parent timestamp not match*/';",
                "    BEGIN ",
                "    EXECUTE IMMEDIATE TS_MISMATCH_QUERY INTO TS_MISMATCH_COUNT;",
                "    IF TS_MISMATCH_COUNT = 0 THEN",
                "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    ELSE",
                "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "    END IF;",
                "END;",
                "/"
        ));

        // Only the first output line is examined; an empty output list counts as failure, as does
        // any first line that is not exactly SUCCESS.
        if (result.isEmpty() || !result.get(0).equals("SUCCESS")) {
            logger.info(lang.entxt("END"));
            return Action.newJavaResult("FAILURE");
        } else {
            logger.info(lang.entxt("SUCCEEDED"));
            return Action.newJavaResult("SUCCESS");
        }
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        logger.info(lang.entxt("START"));
        
        // The cursor yields each mismatched dependent's name with a text showing both timestamps
        // to the second and a SAME or *DIFFER* marker taken from the sign of their difference.
        // Each row is printed and its statement executed inside its own block, so an error on one
        // object prints a message and the loop continues with the next.
        String fixup = engine.assemble(
            "DECLARE",
            "v_name      VARCHAR2(128) := '';",
            "v_mismatch  VARCHAR2(300) := '';",
            "v_statement varchar2(400)  := '';",
            "  CURSOR c_object_fix",
            "    IS",
            "    select do.name, to_char(p_timestamp,'DD-MON-YYYY HH24:MI:SS') || ' ->P_Timestamp' || ' '"+
            "||to_char(po.stime ,'DD-MON-YYYY ",
            "HH24:MI:SS') ||' -->STIME'|| decode(sign(po.stime-p_timestamp),0,'SAME','*DIFFER*') ||';'",
            "    from sys.obj$ do, sys.dependency$ d, sys.obj$ po",
            "    where P_OBJ#=po.obj#(+)",
            "    and D_OBJ#=do.obj#",
            "    and do.status=1 /*dependent is valid*/",            
            "    and po.status=1 /*parent is valid*/",
            "    and po.stime!=p_timestamp /*parent timestamp not match*/;",
            "BEGIN",
            "OPEN c_object_fix;",
            " LOOP",
            "FETCH c_object_fix INTO v_name, v_mismatch;",
            "EXIT WHEN c_object_fix%NOTFOUND;",
            "    BEGIN",
            "        v_statement := 'alter public synonym \"' || v_name  || '\" compile';",
            "        DBMS_OUTPUT.PUT_LINE('OBJECT WITH MISMATCH FIX: ' || v_name || ' Mismatch: ' || v_mismatch);",
            "        DBMS_OUTPUT.PUT_LINE('Statement: ' || v_statement);",
            "       EXECUTE IMMEDIATE v_statement;",
            "    EXCEPTION WHEN OTHERS then",
            "        DBMS_OUTPUT.PUT_LINE('Unsupported synchronization for ' || v_name);",
            "    END;",
            "END LOOP;",
            "CLOSE c_object_fix; ",
            "END;",
            "/");

        logger.info(lang.entxt("END"));
        return Action.newPlSqlAction(fixup);
    }
}
