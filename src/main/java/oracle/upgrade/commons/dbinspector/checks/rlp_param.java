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
 * Oracle Database rlp_param check.
 *
 * Checks whether remote_login_passwordfile is set to SHARED; the fix up sets
 * it to EXCLUSIVE.
 */
@CheckInfo(contact = "dblack", fixable = true, lastModified = "01/07/19")
public class rlp_param extends Check {

    /**
     * Constructor.
     *
     * @param engine ChecksEngine that will run the check.
     */
    public rlp_param(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Version.V112;
        maxExcVersion = Version.V122;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
        serialFixUp = true;
    }

    /**
     * Function describing code to run.
     *
     * @param oh Database home running the code.
     * @param conName Container name where the code will run.
     * @return SUCCESS in case rlp_param doesn't detect any issues /
     * FAILURE otherwise.
     */
    @Override
    public Action checkCode(String oh, String conName) throws Exception {

        String pFileParamValue = engine.getParamFromPFile(
                "remote_login_passwordfile", PFileScope.DURING_UPGRADE);
        
        String checkCode = null;
        String value = "'EXCLUSIVE'";
        
        //If pFile file has same parameter set to remote_login_passwordfile='EXCLUSIVE'
        //don't execute preachs script.
        if (pFileParamValue != null && pFileParamValue.equals(value)) {
            checkCode = engine.assemble("DECLARE",
                    "BEGIN",
                    "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                    "END;", "/");
        } else {
            //Return SUCCESS or FAILURE
            checkCode = engine.assemble("DECLARE",
                    "  is_rlp_shared    NUMBER := 0;",
                    "BEGIN",
                    "   ",
                    "  BEGIN",
                    "    EXECUTE IMMEDIATE",
                    "     'SELECT 1 FROM sys.v$parameter WHERE upper(name) = ''REMOTE_LOGIN_PASSWORDFILE'' AND upper(value) = ''SHARED''' INTO is_rlp_shared;",
                    "  EXCEPTION",
                    "    WHEN OTHERS THEN NULL;",
                    "  END;",
                    "  ",
                    "  IF (is_rlp_shared = 0)",
                    "  THEN",
                    "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                    "  ELSE",
                    "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                    "  END IF;",
                    "END;", "/");
        }
        
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * fixUpCode method.
     *
     * @param oh Database Home.
     * @param conName Container.
     * @param run Indicates whether the function MUST be run or not.
     * @return Action.
     * @throws Exception .
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {

        String parameter = "remote_login_passwordfile";
        String value = "'EXCLUSIVE'";

        if (run) {
            /*
             * Since this is a serial type of fix up no synchronization is
             * needed
             */
            engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);

            //Keep the parameter set after the upgrade as well
            engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
        }

        return Action.newJavaFix();
    }

}
