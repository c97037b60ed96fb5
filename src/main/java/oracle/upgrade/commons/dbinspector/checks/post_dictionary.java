/*
 * Post-upgrade recommendation that passes only when dictionary statistics were gathered after the
 * most recent upgrade end recorded in registry$log. Its fix-up gathers those statistics. checkCode
 * settles the version test in Java and embeds the outcome as a TRUE or FALSE literal in the PL/SQL
 * block it returns.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "welin",
        fixable = true,
        lastModified = "11/21/18"
)
public class post_dictionary extends Check {
    public post_dictionary(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion =  Constants.NONE;
        this.maxExcVersion =  Constants.NONE;
        this.stage = Stage.POSTCHECKS;
        this.severity = Check.Severity.RECOMMEND;
        this.rootOrder = Check.RootOrder.ROOTORDER;
    }

    public Action checkCode(String oh, String conName) {
        // The check cannot pass while the database is below the target version
        String dbBelowTargetVersion = "FALSE";
        if (Utilities.cmpVersions(engine.val("DB_VERSION_4_DOTS"), engine.val("C_ORACLE_HIGH_VERSION_4_DOTS")) < 0) {
            dbBelowTargetVersion = "TRUE";
        }
        // The EXISTS subquery looks for a gather_dictionary_stats operation whose start_time is
        // later than the newest UPGRD_END entry, so statistics gathered before or during the
        // upgrade do not count. COUNT(1) on dual turns that test into 0 or 1.
        String checkCode = engine.assemble(("DECLARE"), ("dictionary_stats_recent  NUMBER;"),
                ("correct_version          boolean := TRUE;"), ("BEGIN"), (("  -- check produced for " + conName)),
                (("  IF " + dbBelowTargetVersion + " THEN")), ("     correct_version := FALSE; "), (("  END IF;")), (""),
                (("  select COUNT(1) INTO dictionary_stats_recent from sys.dual where exists(")),
                (("          select distinct operation ")), (("  from SYS.DBA_OPTSTAT_OPERATIONS ")),
                (("      where operation ='gather_dictionary_stats' ")),
                (("      and start_time > (select max(OPTIME) from sys.registry$log")),
                (("      where cid ='UPGRD_END'));")), (""),
                (("  IF (dictionary_stats_recent = 1 and correct_version)")), ("  THEN"),
                (("    DBMS_OUTPUT.PUT_LINE('SUCCESS');")), ("  ELSE"),
                (("    -- this CHECK always fails... it always produces the recommendations.")),
                (("    DBMS_OUTPUT.PUT_LINE('FAILURE');")), ("  END IF; "), ("END;"),
                ("/"));
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * The block returned is the same whether run is true or false. It gathers statistics for the
     * SYS I_OBJ# index first and then for the whole dictionary.
     */
    public Action fixUpCode(String oh, String conName, boolean run) {
        String fixUpCode = engine.assemble(("DECLARE"), ("BEGIN"),
                (("   SYS.DBMS_STATS.GATHER_INDEX_STATS('SYS', 'I_OBJ#');")),
                (("  SYS.DBMS_STATS.GATHER_DICTIONARY_STATS;")), ("END;"), ("/"));
        return Action.newPlSqlAction(fixUpCode);
    }
}
