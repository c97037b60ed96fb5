/*
 * Detects a PUBLIC synonym named XMLCONCAT and can remove it. checkCode builds a PL/SQL block that
 * prints FAILURE when the synonym exists and SUCCESS otherwise. fixUpCode builds a block that
 * drops the synonym. It is a fixable ERROR precheck, with maxExcVersion and removedInRelease both
 * set to Version.V19.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "mjones", fixable = true, lastModified = "03/25/2019")
public class xmlconcat_exists extends Check
{
    public xmlconcat_exists(ChecksEngine engine)
    {
        super(engine);

        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Version.V19;
        this.introducedInRelease = Version.V122;
        this.removedInRelease = Version.V19;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName)
    {
        // @formatter:off
        String checkCode = engine.assemble(
            "DECLARE",
            "  xmlconcat_count NUMBER := 0;",
            "BEGIN",
            "  BEGIN",
            "    EXECUTE IMMEDIATE",
            "       'select count(*) from sys.dba_objects where object_name = ''XMLCONCAT''",
            "           and object_type=''SYNONYM'' and owner=''PUBLIC'''",
            "       INTO xmlconcat_count;",
            "  EXCEPTION",
            "      WHEN OTHERS THEN NULL;",
            "  END;",
            "",
            "  IF (xmlconcat_count = 0) THEN",
            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  ELSE",
            "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
            "  END IF;",
            "",
            "END;",
        "/");

        // WHEN OTHERS THEN NULL leaves xmlconcat_count at its initial 0 if the count query raises,
        // so a failed lookup prints SUCCESS.
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run)
    {
        // @formatter:off
        String checkCode = engine.assemble(
            "DECLARE",
            "  no_synonym EXCEPTION;",
            "  PRAGMA EXCEPTION_INIT(no_synonym, -1432);",
            "BEGIN",
            "  EXECUTE IMMEDIATE 'DROP public synonym xmlconcat';",
            "EXCEPTION WHEN no_synonym then null;",
            "END;",
        "/");

        return Action.newPlSqlAction(checkCode);
    }
}
