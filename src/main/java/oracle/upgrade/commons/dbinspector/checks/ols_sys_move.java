package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks whether the Oracle Label Security preupgrade script still has to be run
 * to move the audit table SYS.AUD$.
 */
@CheckInfo(contact = "checkowner2", fixable = true, lastModified = "08/29/18")
public class ols_sys_move
        extends Check
{
    /**
     * Constructor for checks - all check classes need to have the same
     *
     * @param engine that will control this check
     */
    public ols_sys_move(ChecksEngine engine)
    {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Version.V102;
        maxExcVersion = Version.V121;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    /**
     * Standard method for checks - all check classes need to implement this
     *
     * @param oh the Oracle Home to use for execution of the check
     * @param conName the container to execute the check, if pluggable
     */
    @Override
    public Action checkCode(String oh, String conName)
    {
        String checkCode = engine.assemble(
        "DECLARE",
        "    preaud_cnt       INTEGER := 0;",
        "    status           NUMBER  := -1;",
        "    condition_exists BOOLEAN := FALSE;",
        "BEGIN",
        "    BEGIN",
        "        -- Check if OLS is installed in previous version",
        "        EXECUTE IMMEDIATE 'SELECT status FROM sys.registry$ WHERE cid=''OLS''",
        "                           AND namespace=''SERVER'''",
        "             INTO status;",
        "        EXCEPTION WHEN OTHERS THEN NULL;",
        "    END;",
        "  ",
        "    --",
        "    --    bug 16317592: check if SYS.aud$ already exists. may be upgrade",
        "    --    script was run before. If SYS.aud$ exists, don't do anything",
        "    --",
        "    SELECT count(*) INTO preaud_cnt FROM sys.dba_tables",
        "           WHERE table_name = 'AUD$' AND owner = 'SYS';",
        "  ",
        "    IF ((status != -1) AND (preaud_cnt != 1)) THEN",
        "        BEGIN",
        "            --",
        "            -- This check means the ols script has not been executed",
        "            --",
        "            EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_tables where OWNER=''SYS'' AND table_name=''PREUPG_AUD$'''",
        "              into preaud_cnt;",
        "            IF preaud_cnt = 0 THEN",
        "              condition_exists := TRUE;",
        "            END IF;",
        "        END;",
        "    END IF;",
        "  ",
        "    IF (NOT condition_exists) THEN",
        "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "    ELSE",
        "        DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS#C_ORACLE_VERSION_REPORT#'||preaud_cnt);",
        "    END IF;",
        "END;",
        "/");
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * Standard method for fixup entry point when used - all check classes need to implement this
     *
     * @param oh the Oracle Home to use for the fixUp - usually source
     * @param conName the container to execute the fixUp, if pluggable
     * @param run controls if the fixUp needs to physically run
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run)
    {
        if (!run) {
            return Action.newJavaFix();
        }
        String scriptName1 = "olspreupgrade.sql";
        String localScript = String.join(Constants.FILE_SEP, uc.getTargetHome(), "rdbms", "admin");
        String olspreupgrade = "@@" + engine.getScriptToExecute(scriptName1, localScript);
        return Action.newPlSqlAction(olspreupgrade);
    }
}
