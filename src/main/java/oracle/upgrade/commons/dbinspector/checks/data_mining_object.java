/*
 * Validation-type informational check that prints FAILURE when at least one data mining model has
 * its object in a tablespace other than SYSTEM or SYSAUX, and SUCCESS otherwise. modeltab$ is
 * joined to sys_objects on the object id, and sys_objects to sys.ts$ on the tablespace number.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "AUTHOR1", fixable = false, lastModified = "05/13/17")
public class data_mining_object extends Check{

    public data_mining_object(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.INFO;
        this.isValidationCheck = true;
    }
    
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // rownum <= 1 stops the scan at the first match, so rows is only ever 0 or 1. Only whether
        // such a model exists matters, not how many.
        String checkCode = engine.assemble(
                "DECLARE",
                "rows number;",
                "BEGIN",
                "  select count(1) into rows from modeltab$ m, sys.ts$ t, sys_objects s  ",
                "  where m.obj#=s.object_id and s.ts_number=t.ts#",
                "  and t.name not in ('SYSTEM','SYSAUX')",
                "  and rownum <=1;",
                "  ",
                "  IF rows=0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    -- There are data mining objects in the database",
                "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
