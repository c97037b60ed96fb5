/*
 * Warns when RESOURCE_LIMIT is left at its default while users are assigned profiles with real
 * kernel limits, for sources in the Version.V102 to Version.V12102 range set in the constructor.
 * checkCode first asks the engine for resource_limit in the during-upgrade PFILE. If that already
 * reads FALSE, it emits a block that only prints SUCCESS; otherwise it emits a block that queries
 * v$parameter, dba_users, dba_profiles and registry$. fixUpCode writes resource_limit=FALSE into
 * that same PFILE scope, which is the exact value checkCode tests for, so a later run of the check
 * takes the SUCCESS branch.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This check determines if the default change of RESOURCE_LIMIT from FALSE
 * to TRUE may have an impact on the db-to-be-upgraded. The impact exists if
 * there are SYS.dba_profiles Kernel PROFILEs that have non-default/non-unlimited
 * resource limits (e.g., idle_time limit is 10 minutes) assigned to users AND if
 * resource_limit is not explicitly set.
 */
@CheckInfo(contact = "DEVB", fixable = true, lastModified = "05/13/17")
public class default_resource_limit extends Check {

    /**
     * Runs at PRECHECKS with WARNING severity, is fixable and PDB compatible, and is additionally
     * marked with isValidationCheck.
     */
    public default_resource_limit(ChecksEngine engine){
        super(engine);
        PDBCompatible = true;
        fixable       = true;
        minIncVersion = Version.V102;
        maxExcVersion = Version.V12102;
        stage         = Stage.PRECHECKS;
        severity      = Severity.WARNING;
        isValidationCheck = true;
    }

    /**
     *  This method returns DB_VERSION_4_DOTS if the below action/message
     *  is needed, SUCCESS otherwise.
     *
     *  Database resource limits are now controlled by the RESOURCE_LIMIT.
     *  The default value is changed to TRUE starting in Oracle 12102.
     *
     *  To maintain the existing behavior set the resource_limit to FALSE.
     */
    @Override
    public Action checkCode(String oh, String conName) throws Exception{
        // Stays null until one of the two branches assigns a complete anonymous block ending in
        // '/'. In the second block the dynamic SELECT returns a row only when all three conditions
        // hold. EXECUTE IMMEDIATE INTO therefore either sets ret_val to 1 or raises NO_DATA_FOUND,
        // which is mapped to 0. Any other error prints SQLCODE and SQLERRM but leaves ret_val at
        // its initial 0, so that block still ends by printing SUCCESS.
        String checkCode = null;

        // if "resource_limit=false" line is already in PFILE, then do not
        // generate the warning about default change from false to true.
        String pFileParamValue = engine.getParamFromPFile("resource_limit",
                                                        PFileScope.DURING_UPGRADE);
        if ((pFileParamValue != null) &&
            (pFileParamValue.equals("FALSE"))) {
            // DO NOT generate any warning since resource_limit already set to false
            checkCode =
                engine.assemble("DECLARE",
                                "BEGIN",
                                "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                                "END;",
                                "/");
        }
        else {
        // resource_limit "=false" does not exist in PFILE, so check if a warning
        // needs to be generated.  Generate warning is needed if three conditions
        // are met:
        //     a) if RESOURCE_LIMIT init parameter is currently using the default value
        //        AND
        //     b) there are non-default/non-unlimited customized resource limits
        //        applied to 1 or more users
        //        AND
        //     c) db-to-be-upgraded's version is at 12.1.0.1 or older
        checkCode =
                engine.assemble("DECLARE",
                                "  ret_val      NUMBER := 0;     -- return value from check_stmt",
                                "  check_stmt   VARCHAR2(1000);  -- check if resource_limit warning is needed",

                                "BEGIN",

                                "  ",
                                "  --",
                                "  --    RESOURCE_LIMIT warning is needed IF 1 is returned because all conditions",
                                "  --    are met:",
                                "  --    a) if RESOURCE_LIMIT init parameter is currently using the default value",
                                "  --       AND",
                                "  --    b) there are non-default/non-unlimited customized resource limits",
                                "  --       applied to 1 or more users",
                                "  --       AND",
                                "  --    c) db-to-be-upgraded's version is at 12.1.0.1 or older",
                                "  --",

                                "  check_stmt :=",
                                "    'SELECT 1 FROM sys.v$parameter ' ||",
                                "    'WHERE ' ||",
                                "    '( ' ||                                                 -- criteria (a)",
                                "    '    (upper(name) = ''RESOURCE_LIMIT'' AND isdefault = ''TRUE'') ' ||",
                                "    '  AND ' ||                                             -- criteria (b)",
                                "    '    0 < (SELECT count(*) ' ||",
                                "    '         FROM sys.dba_users ' ||",
                                "    '         WHERE profile in ' ||",
                                "    '           (SELECT unique(profile) ' ||",
                                "    '            FROM sys.dba_profiles ' ||",
                                "    '            WHERE resource_type = ''KERNEL'' and ' ||",
                                "    '                  limit not in (''UNLIMITED'', ''DEFAULT'')) ' ||",
                                "    '        ) ' ||",
                                "    '  AND ' ||                                             -- criteria (c)",
                                "    '    1 = (SELECT count(*) ' ||",
                                "    '         FROM sys.registry$ ' ||",
                                "    '         WHERE ' ||",
                                "    '           upper(cid) = ''CATPROC'' AND ' ||",
                                "    '           (substr(version, 1, 4) in (''10.2'', ''11.1'', ''11.2'') ' ||",
                                "    '            OR substr(version, 1, 8) = ''12.1.0.1'') ' ||",
                                "    '        ) ' ||",
                                "    ')';",

                                "",

                                "  -- check if a warning - about RESOURCE_LIMIT defaulting to TRUE starting",
                                "  -- in 12102 - needs to be generated",
                                "  BEGIN",
                                "    EXECUTE IMMEDIATE",
                                "       check_stmt",
                                "       INTO ret_val;",

                                "  EXCEPTION",
                                "    WHEN NO_DATA_FOUND THEN",
                                "      ret_val := 0;",
                                "    WHEN OTHERS THEN",
                                "      dbms_output.put_line('ORA' || SQLCODE ||",
                                "                           ': Error in DEFAULT_RESOURCE_LIMITS check_stmt:');",
                                "      dbms_output.put_line(SQLERRM);",
                                "  END; ",

                                "",
                                "  -- return success status if check returns a 0",
                                "  -- i.e., don't generate warning if ret_val is 0 and do generate warning",
                                "  -- if ret_val is 1.",
                                "  IF (ret_val = 0) THEN",
                                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                                "  ELSE",
                                "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
                                "  END IF;",
                                "END;",
                                "/");
        }
        // Wraps whichever block was built into a PL/SQL Action. This method does not run the SQL
        // itself.
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * Add explicit parameter value to PFILE
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        // The name matches the one checkCode looks up, and the value is the exact upper-case
        // string that checkCode's equals test accepts.
        String parameter = "resource_limit";
        String value     = "FALSE";

        // When run is false the PFILE is left untouched, so the Action can be obtained without
        // side effects.
        if (run) {
            // set resource_limit=FALSE in the PFILE, adding the entry if missing
            engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
        }
        // The same newJavaFix Action is returned either way. The PFILE change is made by the
        // fixUpPfile call itself, not by a SQL script.
        return Action.newJavaFix();
    }
}
