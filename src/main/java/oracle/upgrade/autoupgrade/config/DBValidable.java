/*
 * Runs select queries against the gv$ and v$ views through a shared ExecuteSql and returns details
 * about instances, spfiles and the database name. Failures are logged through the shared logger
 * and come back as null or "N/A" rather than as exceptions. Subclasses reach the logger, the
 * language texts and the SQL executor through the protected fields.
 */
package oracle.upgrade.autoupgrade.config;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.sql.ExecuteSql;

public class DBValidable {
    protected final UpgLogger logger;
    protected final Language lang = Language.getInstance();
    protected final ExecuteSql sql;

    DBValidable(UpgLogger logger, ExecuteSql sql) {
        this.logger = logger;
        this.sql = sql;
    }

    /**
     * Each row has the form instance id, "@", spfile value. A SQLException is logged as a warning
     * and turns into null, so callers must check for null.
     */
    public final List<String> getSpfileInfo() {
        try {
            return sql.quickSQL(null, "select inst_id||'@'||value output from gv$parameter where name='spfile';",false);
        } catch (SQLException sqlException) {
            logger.warn(sqlException.getMessage(), sqlException);
            return null;
        }
    }

    /**
     * A null result from simpleQueryNoError is logged with the home and SID of the SQL environment
     * and reported as "N/A".
     */
    public final String getDbUniqueName() {
        String result = sql.simpleQueryNoError("select db_unique_name from sys.v$database;");
        if (result == null) {
            logger.error(lang.entxt("UCV_DBNAME_QUERY_ERR", sql.getEnv().getOracleHome(), sql.getEnv().getOracleSid()),
                lang.txt("UCV_DBNAME_QUERY_ERR", sql.getEnv().getOracleHome(), sql.getEnv().getOracleSid()));
            return "N/A";
        }
        return result;
    }

    /**
     * obj is placed into the query as a column expression. listagg joins each instance's value,
     * ordered by instance name, into one comma string that is then split back, so two instances
     * giving "db1,db2" yield [db1, db2]. A SQLException or a null value returns null after an
     * error log. The result is a new ArrayList, so callers may change it.
     */
    public final List<String> getRACObject(String obj) {
        String objectStr;
        String query = "select listagg(" + obj + ", ',')  within group(order by instance_name) from gv$instance;";
        logger.info(lang.entxt("EXECUTING_QUERY", query));
        try {
            objectStr = sql.quickSQL(null, query, false).get(0);
        } catch (SQLException sqlException) {
            objectStr = null;
        }
        if (objectStr == null) {
            logger.error(lang.entxt("UCV_OBJECT_QUERY_ERR", obj), lang.txt("UCV_OBJECT_QUERY_ERR", obj));
            return null;
        }
        logger.info(lang.entxt("FINISHED_QUERY", query, objectStr));
        List<String> objectList = new ArrayList<>(Arrays.asList(objectStr.split(",")));
        if (objectList.size() == 0) {
            logger.error(lang.entxt("UCV_OBJECT_RESULT_ERR", obj), lang.txt("UCV_OBJECT_RESULT_ERR", obj));
            return null;
        }
        return objectList;
    }

    /**
     * Each row is instance name, host name and spfile value joined by "@", with "N/A" where the
     * spfile parameter has no value. A SQLException is logged and gives null.
     */
    public final List<String> getNodeInstanceInfo() {
        List<String> results;
        String query = String.join(" ",
            "select instance_name||'@'||host_name||'@'||nvl(value, 'N/A') output",
            "from gv$instance a, gv$parameter b where a.inst_id = b.inst_id and b.name = 'spfile';");
        try {
            results = sql.quickSQL(null, query, false);
        } catch (SQLException sqlException) {
            logger.warn(lang.entxt("FINISHED_QUERY", query, sqlException), sqlException);
            return null;
        }
        return results;
    }
}
