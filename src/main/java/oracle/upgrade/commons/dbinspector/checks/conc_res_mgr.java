/*
 * Warns when concurrent optimizer statistics gathering is on while no resource manager plan is
 * set. The fix turns the concurrent preference off. The check prints SUCCESS, a "#"-joined pair of
 * the current preference and the statement that would disable it, or a message when either setting
 * cannot be read. It runs in every container, and both the check and the fix choose FALSE or OFF
 * by comparing against '11.2'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "AUTHOR1", fixable = true, lastModified = "05/13/17")
public class conc_res_mgr extends Check{

    public conc_res_mgr(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V122;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.WARNING;
        this.weight = -1;
    }
     
    /**
     * The decision is made inside the database by an anonymous PL/SQL block, and the verdict comes
     * back through DBMS_OUTPUT.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        // The preference is read first. OFF or FALSE prints SUCCESS and returns early, so
        // resource_manager_plan is never queried. nvl maps an unset plan to DISABLED. Example:
        // preference AUTOMATIC with no plan on a non-11.2 database prints
        // AUTOMATIC#DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT','OFF'). Any plan value prints
        // SUCCESS. The inner blocks have no handlers, so NO_DATA_FOUND from either query reaches
        // the outer handler and prints the message instead of a verdict. Every other error is
        // re-raised.
        String checkCode = engine.assemble(
                "DECLARE",
                "    v_is_conc_on_boolean boolean := FALSE;", 
                "    v_is_res_man_on_boolean boolean := FALSE;",
                "    v_conc_on_text varchar2(20);",
                "    v_res_man_on_text SYS.V$PARAMETER.VALUE%TYPE;",
                "    disable_conc_stats_text varchar2(75);",
                "    ",
                "BEGIN",
                "    --", 
                "    -- is concurrent preference set to on?", 
                "    -- ", 
                "    BEGIN",
                "        EXECUTE IMMEDIATE", 
                "         'SELECT DBMS_STATS.GET_PREFS(''CONCURRENT'') FROM SYS.DUAL'",
                "         INTO v_conc_on_text;", 
                "        ", 
                "        -- ",
                "        -- In 11.2 concurrent statistics preference had only two values, TRUE and FALSE.",
                "        -- Starting 12.1 It can have four values: MANUAL, AUTOMATIC, ALL and OFF.", 
                "        -- FALSE or OFF mean that the concurrent preference is disabled",
                "        IF (v_conc_on_text not in ('OFF', 'FALSE' )) THEN  -- If it is disabled.",
                "            v_is_conc_on_boolean := TRUE;",
                "        ELSE",
                "            DBMS_OUTPUT.PUT_LINE('SUCCESS');  -- CONCURRENT STATS ARE DISABLED so we do not need to check anything further.",
                "            RETURN;",
                "        END IF;",
                "        ",
                "    -- The query should return any value (FALSE OR OFF) if not it means ",
                "    -- something happened at db level. Raise an exception.   ",
                "    END;", 
                "    --",
                "    -- is Resourcer manager on?", 
                "    --",
                "    BEGIN",
                "        EXECUTE IMMEDIATE", 
                "         'select nvl(value, ''DISABLED'') from sys.v$parameter where name = ''resource_manager_plan'''",
                "         INTO v_res_man_on_text;", 
                "         ",
                "        IF (v_res_man_on_text != 'DISABLED') THEN",
                "            v_is_res_man_on_boolean := TRUE;",
                "        END IF;        ",
                "    -- IF Resource manager is disabled the query will return no values. ",
                "    -- If there is any other error then raise an exception.", 
                "    END;",
                "    ",
                "    IF ('DB_VERSION_1_DOT' = '11.2') THEN",
                "        disable_conc_stats_text := 'DBMS_STATS.SET_GLOBAL_PREFS(''CONCURRENT'',''FALSE'')';",
                "    ELSE", 
                "        disable_conc_stats_text := 'DBMS_STATS.SET_GLOBAL_PREFS(''CONCURRENT'',''OFF'')';",
                "    END IF;    ",
                "    ",
                "    --", 
                "    -- check if the concurrent statistics preferences is on",
                "    -- and if Resource Manager is enabled", 
                "    -- The validation that will trigger the c_failure condition is:",
                "    -- is_conc_pref is TRUE and is_res_man is FALSE", 
                "    --",              
                "    IF (v_is_conc_on_boolean AND NOT v_is_res_man_on_boolean) THEN",
                "        DBMS_OUTPUT.PUT_LINE(v_conc_on_text||'#'||disable_conc_stats_text);",
                "    ELSE",       
                "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    END IF;",
                " ",
                "EXCEPTION WHEN NO_DATA_FOUND THEN",
                "        DBMS_OUTPUT.PUT_LINE('Could not determine the status of Concurrent statistics or Resource manager.');",
                "    WHEN OTHERS THEN",
                "        RAISE; ",
                "END;", 
                "/");
       return Action.newPlSqlAction(checkCode);
    }
    
    @Override
    public Action fixUpCode(String oh, String conName, boolean run){
        // The same block is returned whether run is true or false. It sets the global CONCURRENT
        // preference through the SYS-qualified DBMS_STATS, with FALSE on 11.2 and OFF otherwise,
        // matching the two values the check treats as disabled. Errors are re-raised, so a failed
        // change surfaces to the caller.
        String checkCode = engine.assemble(
            "DECLARE",
            "BEGIN",
             "  IF ('DB_VERSION_1_DOT' = '11.2') THEN",
             "    SYS.DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT','FALSE');",
            "  ELSE",
             "    SYS.DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT','OFF');",
            "  END IF;",
            "EXCEPTION WHEN OTHERS THEN ",
            "    RAISE;",
            "END;",
            "/");
        return Action.newPlSqlAction(checkCode);
    }
}
