/*
 * A warning precheck, introduced in release 21, counts objerror$ rows whose obj$ entry has flag
 * bit 32768 clear. Its fix deletes exactly those rows. The check runs as a PL/SQL block whose
 * single DBMS_OUTPUT line is either the count or SUCCESS. Because the fix uses the same subquery
 * predicate, the rows the check counts are the rows the fix removes.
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

/**
 * Check for rows in objerror$ whose obj$ entry doesn't have flag bit 32768 set.
 *
 */
@CheckInfo(contact = "devtwo", fixable = true, lastModified = "01/17/20")
public class objerror extends Check {

    public objerror(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V21;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The lines passed to engine.assemble form one anonymous block ended by '/'. Its output is
        // the bare count: three matching rows print 3 instead of SUCCESS, so any count above zero
        // means the check failed.
        String checkCode = engine.assemble( "DECLARE",
                                            "    cnt number;",
                                            "BEGIN",
                                            "    -- count number of objerror$ rows that don't have the corresponding",
                                            "    -- obj$.flags bit set",
                                            "    select count(*) into cnt from objerror$",
                                            "     where obj# in (select obj# from obj$ where bitand(flags,32768)=0);",
                                            "",
                                            "    if cnt > 0 then",
                                            "        DBMS_OUTPUT.PUT_LINE(cnt);",
                                            "    else",
                                            "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                                            "    end if;",
                                            "END;",
                                            "/" );
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        // When run is false, nothing touches the database. The same Action.newJavaFix() value is
        // returned as after a real run.
        if (!run) {
            return Action.newJavaFix();
        }
        // bitand(flags,32768)=0 keeps only objects with that bit clear. Flags 32769 has it set, so
        // its rows stay; flags 1 has it clear, so its rows are deleted. The commit is in the same
        // script so the delete persists.
        String delObjError = String.join(Constants.NEW_LINE,
                                         "delete from objerror$ where obj# in (select obj# from obj$ where bitand(flags,32768)=0);",
                                         "commit;");

        // The statement runs for conName. An SQLException is not caught here; it propagates out of
        // fixUpCode as declared.
        sql.quickSQL(conName, delObjError);
        return Action.newJavaFix();
    }

}
