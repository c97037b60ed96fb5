/*
 * Post-upgrade recommendation whose PL/SQL block never prints SUCCESS. Its single output line is
 * the DB_VERSION_3_DOTS token followed by the title of a tuning or upgrade guide, which serves as
 * the recommendation text.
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
        contact = "frealvar",
        fixable = false,
        lastModified = "11/21/18"
)
public class post_fixed_objects extends Check {
    public post_fixed_objects(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V122;
        this.stage = Stage.POSTCHECKS;
        this.severity = Check.Severity.RECOMMEND;
    }

    public Action checkCode(String oh, String conName) {
        String checkCode =
                engine.assemble(
                        "DECLARE",
                        ("doc_name              VARCHAR2(80) := '';"),
                        ( "BEGIN"),
                        ("-- this CHECK always fails... it always produces the recommendations."),
                        (""),
                        ("   doc_name := 'DB_VERSION_3_DOTS';"),
                        (""),
                        ("   IF ('DB_VERSION_1_DOT' = '11.2') THEN"),
                        ("     doc_name := doc_name || ' Oracle Database Performance Tuning Guide';"),
                        ("   ELSIF ('DB_VERSION_1_DOT' = '12.1' OR 'DB_VERSION_3_DOTS' = '12.2.0.1') THEN"),
                        ("     doc_name := doc_name || ' Oracle Database SQL Tuning Guide';"),
                        ("   ELSE"),
                        ("     doc_name := doc_name || ' Oracle Database Upgrade Guide';"),
                        ("   END IF;"),
                        ("   DBMS_OUTPUT.PUT_LINE(doc_name);"),
                        ("END;"),
                        ("/"));
        return Action.newPlSqlAction(checkCode);
    }
}
