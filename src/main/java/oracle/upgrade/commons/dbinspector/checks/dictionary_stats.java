/*
 * Recommends gathering dictionary statistics when it finds neither a recent SYS or SYSTEM gather
 * nor a recent SEQ$ analysis, using the day window held in lag. checkCode emits a PL/SQL block
 * that prints either SUCCESS or DB_VERSION_3_DOTS followed by the title of a guide. fixUpCode
 * first reads the statistics history retention itself. It then emits a block that gathers the
 * I_OBJ# index and the SYS and SYSTEM schemas, adding SEQ$ only under the same retention condition
 * the check uses.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "DEVA", fixable = true, lastModified = "05/14/17")
public class dictionary_stats extends Check {
    /**
     * Every day window in both generated scripts and in the fixup's retention test is derived from
     * this value. With 8 they become INTERVAL '8' DAY, sysdate - 8, and a retention range of 0 to
     * 7.
     */
    private final int lag = 8;

    public dictionary_stats(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage    = Stage.PRECHECKS;
        this.severity = Severity.RECOMMEND;
        this.rootOrder = RootOrder.ROOTORDER;
        this.isValidationCheck = true;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException{
        // A gather counts only if it started within lag days and no matching delete started after
        // it. A matching delete has the same operation name with gather replaced by delete and the
        // same target, with null targets compared as 'D'. The SEQ$ fallback is accepted only when
        // retention is between 0 and lag-1. With retention 30 and no logged gather, a fresh SEQ$
        // analysis still gives the recommendation.
        String checkCode =
            engine.assemble("DECLARE",
                            "dictionary_stats_retention   NUMBER := 0;",
                            "dictionary_stats_recent      NUMBER := 0;",
                            "dictionary_stats_recent_alt  NUMBER := 0;",
                            "doc_name                     VARCHAR2(80) := ''; " +
                            " -- holds the name of the doc that",
                            "                                                  -- points to the section on",
                            "                                                  -- managing optimizer statistics",

                            "BEGIN", 

                            "  select dbms_stats.get_stats_history_retention into dictionary_stats_retention " +
                            "from sys.dual;",
                            "", 
                            "  select COUNT(operation) into dictionary_stats_recent",
                            "  from SYS.DBA_OPTSTAT_OPERATIONS doo1",
                            "  where ((operation  = " +
                            "'gather_dictionary_stats') OR",
                            "         ((operation  = " +
                            "'gather_schema_stats' AND",
                            "          (TARGET = " +
                            "'SYS' OR TARGET = 'SYSTEM')))) AND",
                            "          not exists(select 1",
                            "                     from " +
                            "SYS.DBA_OPTSTAT_OPERATIONS doo2",
                            "                     where doo2.operation = " +
                            "replace(doo1.operation, 'gather', 'delete') AND",
                            "                           nvl(doo2.target, 'D') = " +
                            "nvl(doo1.target, 'D') AND",
                            "                           doo2.start_time > doo1.start_time) AND",
                            "        start_time > systimestamp - " +
                            " INTERVAL '" + lag + "'  DAY;",
                            "", 
                            "  select count(1) INTO dictionary_stats_recent_alt",
                            "  from sys.DBA_TAB_STATISTICS",
                            "  where owner = 'SYS'",
                            "    and table_name = 'SEQ$'",
                            "    and last_analyzed > sysdate - " +
                             lag + ";",
                            "", 
                            "  -- If recent enough we are good", 
                            "  IF (dictionary_stats_recent != 0 or",
                            "      (dictionary_stats_retention between " +
                            "0 and " + (lag-1) + " and dictionary_stats_recent_alt = 1) ) then",
                            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');", 
                            "  ELSE", 
                            "    doc_name := 'DB_VERSION_3_DOTS';",

                            "    IF ('DB_VERSION_1_DOT' = '11.2') THEN",
                            "      doc_name := doc_name || ' Oracle Database Performance Tuning Guide';",
                            "    ELSIF ('DB_VERSION_1_DOT' = '12.1' OR " +
                                           "'DB_VERSION_3_DOTS' = '12.2.0.1') THEN",
                            "      doc_name := doc_name || ' Oracle Database SQL Tuning Guide';",
                            "    ELSE",
                            "      doc_name := doc_name || ' Oracle Database Upgrade Guide';",
                            "    END IF;",

                            "    DBMS_OUTPUT.PUT_LINE(doc_name);",

                            "  END IF;", 
                            "END;", 
                            "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException{
        String retentionQuery = "select dbms_stats.get_stats_history_retention from sys.dual;";
        // Integer.parseInt throws NumberFormatException if simpleQuery returns anything other than
        // an integer string. In that case the method ends before any script is built.
        int daysOfRetention =
            Integer.parseInt(sql.simpleQuery(conName, retentionQuery));
        // Mirrors the retention test in checkCode. With lag 8, a retention of 5 adds the SEQ$
        // gather, while 31 or a negative value puts an empty string in that position instead.
        boolean includeSeqGather = (daysOfRetention >= 0 && daysOfRetention < lag);

        // The block has no exception handler, so an error in any gather stops the calls after it
        // and is raised to the caller of the script.
        String checkCode =
            engine.assemble("DECLARE", 
                            "BEGIN", 
                            "   SYS.DBMS_STATS.GATHER_INDEX_STATS('SYS', 'I_OBJ#');",
                            "   SYS.DBMS_STATS.GATHER_SCHEMA_STATS('SYS');",
                            "   SYS.DBMS_STATS.GATHER_SCHEMA_STATS('SYSTEM');",
                            (includeSeqGather ?
                             "   SYS.DBMS_STATS.GATHER_TABLE_STATS('SYS', 'SEQ$');"
                             : ""),
                            "END;", 
                            "/");
        return Action.newPlSqlAction(checkCode);
    }
}
