/*
 * Finds tablespaces that are not ONLINE yet serve as database defaults or hold defaults or
 * segments of schemas drawn from the registry tables and flagged sys.user$ rows, reports them, and
 * brings them back as a fix. getTableSpaces holds the one query that both checkCode and fixUpCode
 * run, so the set reported and the set fixed follow the same logic, re-evaluated at fix time. The
 * fix changes nothing unless run is true, and it issues its statements directly instead of
 * returning a script.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "jdoe",
        fixable = true,
        lastModified = "01/24/19")
public class ts_forupg_status extends Check {

    public ts_forupg_status(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V19;
        stage = Stage.PRECHECKS;
        severity = Check.Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {

        List<String> tablespaceList = getTableSpaces(conName);

        // An empty list means no affected tablespace was found and is reported as SUCCESS; any
        // other result string is the tablespace report itself.
        if (tablespaceList.size() == 0) {
            return Action.newJavaResult("SUCCESS");
        }

        String tbsHeader = "Tablespace<br> -----------------------------<br>";
        StringBuilder tablespaces = new StringBuilder(tbsHeader);
        // Each name is appended as a space, the name and "<br> ", and cutting the last five
        // characters removes the final "<br> "; for USERS and TOOLS the result ends with "<br>
        // USERS<br>  TOOLS".
        tablespaceList.forEach(ts -> tablespaces.append(" ").append(ts).append("<br> "));

        return Action.newJavaResult(tablespaces.substring(0,tablespaces.length()-5));
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {

        // Without run, no statement is issued and only a Java fix marker is returned.
        if (!run) {
            return Action.newJavaFix();
        }

        String statusQuery = "select status from sys.dba_tablespaces where tablespace_name='%s';";

        // The list is queried again here, so tablespaces that came online after the check are
        // skipped. A READ ONLY status gets ALTER TABLESPACE ... READ WRITE, and every other status
        // gets ALTER TABLESPACE ... ONLINE.
        for (String ts:getTableSpaces(conName)) {

            String status = sql.simpleQuery(conName, String.format(statusQuery, ts));

            String tsFix;
            if (status.equals("READ ONLY")) {
                tsFix = String.format("ALTER TABLESPACE %s READ WRITE;", ts);
            } else {
                tsFix = String.format("ALTER TABLESPACE %s ONLINE;", ts );
            }
            sql.quickSQL(conName, tsFix);
        }

        return Action.newJavaFix();
    }

    private List<String> getTableSpaces(String conName) throws SQLException {
        // pivot_users collects user names whose ids appear as SERVER-namespace schemas in
        // sys.registry$ or sys.registry$schemas, or as user$ rows of type# 1 with bit 256 of
        // spare1 set. A tablespace is returned only when its status is not ONLINE, bit 16777216 of
        // ts$.flags is clear, and it is a default permanent or temporary tablespace, a pivot
        // user's default or segment tablespace, or holds a modeltab$ object.
        String query = String.join(Constants.NEW_LINE,
        "with pivot_users as",
        "                  (SELECT username",
        "                  FROM sys.dba_users",
        "                  where user_id in (",
        "                    SELECT schema# FROM sys.registry$",
        "                        WHERE namespace = 'SERVER'",
        "                       UNION",
        "                        SELECT schema# FROM sys.registry$schemas",
        "                        WHERE namespace = 'SERVER'",
        "                       UNION",
        "                        SELECT user# FROM sys.user$",
        "                        WHERE type#=1 AND bitand(spare1,256)=256))",
        "                  SELECT tablespace_name",
        "                  FROM sys.dba_tablespaces dt, sys.ts$ ts",
        "                  WHERE status <> 'ONLINE' and",
        "                         dt.tablespace_name = ts.name and",
        "                         bitand(ts.flags, 16777216) != 16777216 and",
        "                         tablespace_name IN",
        "                  (",
        "                  SELECT property_value",
        "                   FROM sys.database_properties",
        "                   WHERE property_name IN",
        "                           ('DEFAULT_PERMANENT_TABLESPACE',",
        "                            'DEFAULT_TEMP_TABLESPACE')",
        "                 UNION",
        "                  SELECT default_tablespace",
        "                  FROM sys.dba_users",
        "                  WHERE username IN (SELECT username FROM pivot_users)",
        "                 UNION",
        "                  SELECT tablespace_name",
        "                  FROM sys.dba_segments",
        "                  WHERE owner IN (SELECT username FROM pivot_users)",
        "                 UNION",
        "                  SELECT t.name",
        "                  FROM sys.modeltab$ m, sys.ts$ t, sys.sys_objects s",
        "                  WHERE m.obj#=s.object_id and s.ts_number=t.ts#",
        "                 );");

        return sql.quickSQL(conName, query);
    }
}
