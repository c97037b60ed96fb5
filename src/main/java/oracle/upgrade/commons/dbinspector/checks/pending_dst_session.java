/*
 * Precheck that builds a PL/SQL block which reads the DST_UPGRADE_STATE database property and
 * reports any value other than NONE as an error.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/*
 Perform checks on the time zone version settings.
 */
@CheckInfo(
        contact = "frealvar",
        fixable = false,
        lastModified = "08/08/18"
)
public class pending_dst_session  extends Check {

    public pending_dst_session (ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // The SELECT runs through EXECUTE IMMEDIATE, so the quotes around DST_UPGRADE_STATE are
        // doubled inside the literal. A state of NONE prints SUCCESS, and any other state is
        // printed as the result text itself. The block has no exception handler, so a missing
        // property row raises NO_DATA_FOUND instead of printing anything.
        String checkCode = engine.assemble(
            ( "DECLARE"),
            ("    DST_US_VALUE      VARCHAR2(4000) :='';"),
            ( "BEGIN"),
            ("    EXECUTE IMMEDIATE 'SELECT property_value"),
            ("                    FROM DATABASE_PROPERTIES"),
            ("                    WHERE PROPERTY_NAME = ''DST_UPGRADE_STATE'''"),
            ("    INTO DST_US_VALUE;"),
            ("  "),
            ("    IF DST_US_VALUE = 'NONE' THEN"),
            ("        DBMS_OUTPUT.PUT_LINE('SUCCESS');"),
            ("    ELSE"),
            ("        DBMS_OUTPUT.PUT_LINE(DST_US_VALUE);"),
            ("    END IF;"),
            ("END;"),
            ("/"));
        return Action.newPlSqlAction(checkCode);
    }
}
