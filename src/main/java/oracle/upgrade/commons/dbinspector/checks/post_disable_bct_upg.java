/*
 * Post-upgrade warning that reports when block change tracking is still enabled after the upgrade.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "mamasubr",
        fixable = false,
        lastModified = "07/16/20"
)
public class post_disable_bct_upg extends Check {
    public post_disable_bct_upg(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V122;
        this.stage = Stage.POSTCHECKS;
        this.severity = Check.Severity.WARNING;
    }

    public Action checkCode(String oh, String conName)  {
        // The value from engine.dbIsRoot is spliced into the IF condition as PL/SQL text. Only a
        // non-CDB, or a container that value marks as root, queries v$block_change_tracking; other
        // containers print SUCCESS without looking. DISABLED passes and any other status prints
        // FAILURE. Each branch returns right after printing, so exactly one line is output.
        String checkCode = engine.assemble(
                ("DECLARE"),
                ("post_ctwr_status VARCHAR2(10) := 'UNKNOWN';"),
                ("BEGIN"), ("  IF DB_IS_CDB = FALSE OR " + engine.dbIsRoot(conName) + " THEN"),
                ("    EXECUTE IMMEDIATE"),
                ("    'SELECT status FROM v$block_change_tracking' INTO post_ctwr_status;"),
                ("    IF post_ctwr_status = 'DISABLED' THEN"),
                ("      DBMS_OUTPUT.PUT_LINE('SUCCESS');"),
                ("      return;"),
                ("    ELSE"),
                ("      DBMS_OUTPUT.PUT_LINE('FAILURE');"),
                ("      return;"),
                ("    END IF;"),
                ("  ELSE"),
                ("    DBMS_OUTPUT.PUT_LINE('SUCCESS');"),
                ("    return;"),
                ("  END IF;"),
                (""),
                ("  DBMS_OUTPUT.PUT_LINE('SUCCESS');"),
                ("END post_disable_bct_upg_check;"),
                ("/"));

        return Action.newPlSqlAction(checkCode);
    }

}
