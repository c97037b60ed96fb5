/*
 * Warns when db_block_size is below 8192 bytes and reports the actual value. Otherwise it prints
 * SUCCESS. The check is marked removedInRelease Version.V18.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "author4", fixable = false, lastModified = "12/07/18")
public class db_block_size extends Check {
     public db_block_size(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.removedInRelease = Version.V18;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.WARNING;
    }
    
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // The value comes from v$parameter as text and is compared after TO_NUMBER. Example: 4096
        // prints 4096, while 8192 or 16384 prints SUCCESS. The inner block handles NO_DATA_FOUND,
        // so a missing parameter row does not raise out of the check.
        String checkCode = engine.assemble(
                "DECLARE",
                "    blocksize       SYS.V$PARAMETER.VALUE%TYPE;",
                "BEGIN",
                "    BEGIN",
                "      EXECUTE IMMEDIATE 'select value from sys.v$parameter",
                "                         where name = ''db_block_size'''",
                "      INTO blocksize;",
                "     EXCEPTION WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    END;",
                "",
                "    IF TO_NUMBER(blocksize) < 8192 THEN",
                "      DBMS_OUTPUT.PUT_LINE(blocksize);",
                "    ELSE",
                "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
