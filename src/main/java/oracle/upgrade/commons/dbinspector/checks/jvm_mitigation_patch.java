/*
 * Flags a container that has the Java VM component and an enabled SYS trigger named
 * DBMS_JAVA_DEV_TRG, and offers a fixup that runs SYS.DBMS_JAVA_DEV.ENABLE. checkCode returns
 * either SUCCESS or a '#'-joined pair of engine values. fixUpCode touches the database only when
 * its run flag is set. Before acting, it uses the source version and a privilege query to decide
 * whether the session must first set the _oracle_script parameter.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact="jdoe", fixable=true, lastModified="02/25/21")
public class jvm_mitigation_patch extends Check {

    // Constructor
    public jvm_mitigation_patch(ChecksEngine engine) {
        super(engine);
        // The check is valid inside PDBs, and with both version bounds set to NONE it applies to
        // any source version; it runs as a precheck at warning level.
        PDBCompatible = true;
        fixable=true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;

        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    /**
     * Check code implementation.
     *
     * @param oh Oracle Home to use.
     * @param conName Container name.
     * @return Action object with the result set.
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // Without the JAVAVM component there is no DBMS_JAVA_DEV trigger to inspect, so the check
        // passes at once.
        if (!engine.hasComponent(conName, Component.CompId.JAVAVM)) {
            return Action.newJavaResult("SUCCESS");
        }

        String jvmTriggerQuery = String.join(" ",
            "select COUNT(1)",
            "from sys.dba_triggers",
            "where trigger_name='DBMS_JAVA_DEV_TRG' and",
            "      owner='SYS' and",
            "      status='ENABLED';");

        // A null result is not treated as zero: only a parsed count of 0 passes, so a null answer
        // falls through to the report below.
        String jvmTriggerResult = sql.simpleQuery(conName, jvmTriggerQuery);

        // No enabled DBMS_JAVA_DEV trigger: nothing to report
        if(jvmTriggerResult != null && Integer.parseInt(jvmTriggerResult)==0){
            return Action.newJavaResult("SUCCESS");
        }
        
        // Any nonzero count, or a null result, reaches this point; the payload is the engine's
        // DB_VERSION_4_DOTS value and C_ORACLE_VERSION_REPORT value joined by '#'.
        return Action.newJavaResult(engine.val("DB_VERSION_4_DOTS") +
                "#" + engine.val("C_ORACLE_VERSION_REPORT"));
    }

    /**
     * Fix up implementation.
     * 
     * @param oh Oracle Home to be used.
     * @param conName Container name.
     * @param run Boolean value to run the fix.
     * @return Action object with the result set.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws  SQLException, IOException {
        // A dry run returns an empty fix result without running any SQL.
        if (!run) {
            return Action.newJavaFix();
        }

        boolean useOracleScript = false;

        // The common-grant query runs only for sources at 12.1 or later; for older sources the
        // flag stays false and the script holds just the ENABLE call.
        if (Utilities.cmpVersions(uc.getSourceVersion(), Version.V121) >= 0) {
            String commonQuery = String.join(" ",
                "select count(*)",
                "from dba_tab_privs",
                "where common = 'YES' and",
                "      grantee = 'ORACLE_JAVA_DEV' and",
                "      privilege = 'EXECUTE' and",
                "      owner = 'SYS' and",
                "      type = 'PACKAGE';");

            String queryResult = sql.simpleQuery(conName, commonQuery);
            // A common EXECUTE grant from a SYS package to ORACLE_JAVA_DEV sets the flag; a null
            // or zero count leaves it false.
            useOracleScript = queryResult != null && Integer.parseInt(queryResult) > 0;
        }

        // When the flag is false the first joined element is an empty string, so the script starts
        // with a blank line and then the ENABLE call; when it is true, the session parameter is
        // set before that call.
        String fixupCode = String.join(Constants.NEW_LINE,
            useOracleScript ? "alter session set \"_oracle_script\" = true;" : "",
            "execute SYS.DBMS_JAVA_DEV.ENABLE;");

        sql.quickSQL(conName, fixupCode);
        return Action.newJavaFix();
    }
}
