/*
 * Finds tables outside the Oracle-supplied schemas that depend, directly or through a chain of
 * dependencies, on types owned by those schemas. checkCode builds a single PL/SQL block that
 * branches on whether dbms_registry.release_version equals the literal
 * 'C_ORACLE_HIGH_VERSION_4_DOTS'. If it does, a post-upgrade query looks only for dependent
 * columns still flagged as not upgraded; otherwise a pre-upgrade query reports any dependent table
 * at all. When run is true, fixUpCode returns a PL/SQL Action that executes utluptabdata.sql,
 * located through the engine under the target home.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "DEVC", fixable = true, lastModified = "05/13/17")
public class depend_usr_tables extends Check {

    /**
     * Check user tables for dependency on Oracle-Maintained types
     */
    public depend_usr_tables(ChecksEngine engine){
        // Registered for POSTCHECKS with WARNING severity, fixable and PDB compatible, with both
        // version bounds set to Constants.NONE.
        super(engine);
        this.PDBCompatible = true;
        this.fixable       = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage         = Stage.POSTCHECKS;
        this.severity      = Severity.WARNING;
    }

    /**
     * The two branches differ in scope. The post-upgrade query joins col$ and coltype$ and counts
     * only columns whose coltype$ flags have bit 256 set, which its inline comment marks as not
     * upgraded; it excludes only the user$ rows flagged with spare1 bit 256. The pre-upgrade query
     * needs no column join. It also excludes the SERVER-namespace schemas from registry$ and
     * registry$schemas, both as dependent owners and as owners of the starting types, and stops at
     * the first row with rownum <= 1.
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // Both queries build DEPOBJ, which keeps only dependency$ rows whose dependent object has
        // obj$ type# 2 or 13. They walk it with CONNECT BY from parents that are type# 13 objects
        // in the excluded owner sets. A table reached through an intermediate object that itself
        // depends on such a type is therefore found as well. NOCYCLE keeps circular dependency
        // chains from making the walk fail.
        String checkCode =
                engine.assemble("DECLARE",
                                "  t_null varchar2(1);",

                                "BEGIN",

                                "  -- Look for any user tables dependent on Oracle-Maintained types.",
                                "  -- If there are any, then IF the -T option is used to set user tablespaces to",
                                "  -- READ ONLY during the upgrade, then a post-upgrade action to run ",
                                "  -- utluptabdata.sql is required.", 
                                "",
                                " IF sys.dbms_registry.release_version = 'C_ORACLE_HIGH_VERSION_4_DOTS' THEN",
                                "   -- Perform post-upgrade check:",
                                "   --   If -T has NOT been used, then all tables should be already upgraded.",
                                "   --   If -T was used, and utluptabdata.sql was run successfully, then all",
                                "   --       tables should already be upgraded. ",
                                "   --   If -T was used but utluptabdata.sql was NOT run to upgrade all of the",
                                "   --       remaining tables, then this check will fail post upgrade.",


                                "   WITH DEPOBJ AS",
                                "        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO",
                                "        WHERE DO.OBJ# = D.D_OBJ#",
                                "        AND DO.TYPE# IN (2,13)",
                                "        )",

                                "   SELECT NULL into t_null",
                                "   FROM sys.obj$ o, sys.user$ u, sys.col$ c, sys.coltype$ t",
                                "   WHERE bitand(t.flags,256) = 256 AND -- UPGRADED = NO",
                                "         t.intcol# = c.intcol# AND",
                                "         t.col# = c.col# AND",
                                "         t.obj# = c.obj# AND",
                                "         c.obj# = o.obj# AND",
                                "         o.owner# = u.user# AND",
                                "         o.owner# NOT IN -- Not an Oracle-Supplied user",
                                "            (SELECT user# FROM sys.user$",
                                "             WHERE type#=1 AND bitand(spare1, 256)= 256) AND",
                                "         o.obj# IN  -- A dependent of an Oracle-Maintained type",
                                "            (SELECT d.d_obj#  ",
                                "             FROM DEPOBJ d",
                                "             START WITH d.p_obj# IN -- Oracle-Maintained types",
                                "                (SELECT obj# from sys.obj$ ",
                                "                 WHERE type#=13 AND ",
                                "                       owner# IN -- an Oracle-Supplied user ",
                                "                           (SELECT user# FROM sys.user$",
                                "                            WHERE type#=1 AND ",
                                "                            bitand(spare1, 256)= 256))             ",
                                "             CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#);",


                                "  -- Found a dependent table",
                                "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
                                "  RETURN;",
                                "  ",
                                " ELSE -- Perform preupgrade check",

                                "  WITH DEPOBJ AS",
                                "        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO",
                                "        WHERE DO.OBJ# = D.D_OBJ#",
                                "        AND DO.TYPE# IN (2,13)",
                                "        )",

                                "  SELECT NULL into t_null",
                                "  FROM sys.obj$",
                                "  WHERE type# = 2",
                                "    AND owner# NOT IN ",
                                "       (SELECT schema# FROM sys.registry$ WHERE namespace = 'SERVER'",
                                "        UNION",
                                "        SELECT schema# FROM sys.registry$schemas WHERE namespace = 'SERVER'",
                                "        UNION",
                                "        SELECT user# FROM user$ WHERE type#=1 AND bitand(spare1,256)=256)",
                                "    AND obj# IN",
                                "        (SELECT d.obj# FROM DEPOBJ d",
                                "         START WITH d.p_obj# IN -- Oracle-Maintained types",
                                "           (SELECT obj# from sys.obj$ ",
                                "            WHERE type#=13  ",
                                "              AND owner# IN",
                                "                 (SELECT schema# FROM sys.registry$ ",
                                "                  WHERE namespace = 'SERVER'",
                                "                  UNION",
                                "                  SELECT schema# FROM sys.registry$schemas ",
                                "                  WHERE namespace = 'SERVER'",
                                "                  UNION",
                                "                  SELECT user# FROM sys.user$",
                                "                  WHERE type#=1 AND bitand(spare1,256)=256))",
                                "         CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#)",
                                "    AND rownum <=1;",


                                "  -- Found a dependent table",
                                "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
                                "  RETURN; ",
                                " END IF;",
                                "EXCEPTION",
                                "  WHEN NO_DATA_FOUND THEN ",
                                "     -- No rows found, so no dependent tables",
                                "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                                "     RETURN;",
                                "  WHEN OTHERS THEN",
                                "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
                                "    RETURN;  ",
                                "END;",
                                "/");
        // The block reports through SELECT INTO. One matching row prints DB_VERSION_4_DOTS, and no
        // row raises NO_DATA_FOUND, which prints SUCCESS. Every other error, including
        // TOO_MANY_ROWS when the unlimited post-upgrade query finds two or more columns, goes to
        // WHEN OTHERS and also prints DB_VERSION_4_DOTS.
        return Action.newPlSqlAction(checkCode);
    }


    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        // When run is false, no script path is resolved and only a newJavaFix Action is returned.
        if (!run) {
            return Action.newJavaFix();
        }

        String scriptName     = "utluptabdata.sql";
        // The local location is <target home>/rdbms/admin, joined with Constants.FILE_SEP. The
        // path that engine.getScriptToExecute returns for utluptabdata.sql is the one placed in
        // the Action.
        String localScript    = String.join(Constants.FILE_SEP,
                                            uc.getTargetHome(),
                                            "rdbms",
                                            "admin");
        // The @@ script-run prefix turns the resolved path into a one-line script that runs
        // utluptabdata.sql. That line is wrapped as a PL/SQL Action.
        String utluptabdata   = "@@" + engine.getScriptToExecute(scriptName, localScript);
        return Action.newPlSqlAction(utluptabdata);
    }
}
