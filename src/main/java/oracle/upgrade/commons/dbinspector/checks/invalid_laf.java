/*
 * Checks log_archive_format before upgrade and can fix it. If the during-upgrade pfile already
 * holds the expected value from the LOG_ARC_FORMAT language text, wrapped in single quotes, the
 * check returns a PL/SQL block that only prints SUCCESS. Otherwise the block reads the live
 * parameter and fails when it is user-set and contains none of %t, %s or %r. The fix writes that
 * same quoted value into both pfile scopes, which makes the next check run take the short path.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "contact_f",
           fixable = true,
           lastModified = "01/07/19")
public class invalid_laf extends Check {

    /**
     * Supplies the entxt lookup that both checkCode and fixUpCode use to build the expected value.
     */
    private final Language lang = Language.getInstance();
    
    public invalid_laf(ChecksEngine engine) {
        super(engine);
         
        // Instance Metadata
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;

        //Properties
        stage = Stage.PRECHECKS;
        severity = Check.Severity.ERROR;  
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {

        // If the pfile already holds the expected format, the check passes
        String pFileParamValue = engine.getParamFromPFile("log_archive_format", PFileScope.DURING_UPGRADE);
        // In the long block, any error while reading v$parameter is swallowed and leaves isdefault
        // NULL, so the IF cannot be true and the check prints SUCCESS. For example, a user-set
        // 'arch_%t.arc' prints "C_ORACLE_VERSION_REPORT#arch_%t.arc" because it lacks %s and %r.
        String checkCode = null;
        // The quotes are part of the expected value, so the equals test below is exact and
        // case-sensitive against the pfile text.
        String value = "'" + lang.entxt("LOG_ARC_FORMAT") +"'";
        
        // A missing pfile entry (null) or any different text falls through to the full database
        // check.
        if (pFileParamValue != null && pFileParamValue.equals(value)) {
            // The trivial block keeps both branches returning the same kind of PL/SQL action.
            checkCode = 
                engine.assemble(
                    "DECLARE",
                    "BEGIN",
                    "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                    "END;",
                    "/");
            
        } else {
        
            // PL/SQL Trace Output codes:
            //   SUCCESS - Test passed
            //   Otherwise - Failure (report the message returned)
           
            checkCode = 
                engine.assemble(
                    "DECLARE",
                    "  laf_format   VARCHAR2(4000);",
                    "  tmp_varchar1 VARCHAR2(512);",
                    "  t_null       CHAR(1);",
                    "  status       NUMBER := 0;",
                    "BEGIN",
    
                    "",
                    "   --",
                    "   -- invalid log_archive_format check",
                    "   --",
                    "   -- for 9.x, RDBMS set a default value which did not include %r,",
                    "   -- which is required by 11.2.",
                    "   -- Grab the format string, and if its defaulted or not,",
                    "   -- Only report an error if its NOT defaulted (user set) and it is",
                    "   -- missing the %t, the %s or the %r.",
                    "   --",
                    "   BEGIN",
                    "     EXECUTE IMMEDIATE",
                    "        'SELECT value, isdefault FROM sys.v$parameter WHERE name = ''log_archive_format'''", 
                    "     INTO laf_format, tmp_varchar1;",
                    "   EXCEPTION WHEN OTHERS THEN NULL;",
                    "   END;",
                    "",
                    "   IF (tmp_varchar1 = 'FALSE') AND",
                    "      ((instr (LOWER(laf_format), '%t') = 0) OR",
                    "       (instr (LOWER(laf_format), '%s') = 0) OR",
                    "       (instr (LOWER(laf_format), '%r') = 0)) THEN",
                    "     --",
                    "     -- no %[t|s|r] and we are not defaulted by the system - we have to report something...",
                    "     --",
                    "     status := 1;",
                    "   END IF;",
                    "",
                    "  IF (status = 0) THEN",
                    "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",  // Check conditions met
                    "  ELSE",
                    "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT#'||laf_format);",
                    "  END IF;",
                    "END;",
                    "/");
        }
       
        return Action.newPlSqlAction(checkCode); 
            
     }
    
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        
       String parameter = "log_archive_format";
       String value = null;
       
       // With run false nothing is written, but a fix action is still returned.
       if (run) {
           value = "'" + lang.entxt("LOG_ARC_FORMAT") + "'";

           // The check reads the value from the pfile, so the pfile is updated
           engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);      
           // Writing the AFTER_UPGRADE scope as well carries the value past the upgrade. The
           // DURING_UPGRADE entry is the one checkCode compares against.
           engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
       }

       return Action.newJavaFix(); 
    }
    
}
