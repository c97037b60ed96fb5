/*
 * Precheck for fixed-object statistics, with a fixup that gathers them through
 * DBMS_STATS.GATHER_FIXED_OBJECTS_STATS. The check passes when a gather operation started within
 * the last 8 days, or when any SYS table named like X$ has a last_analyzed value. Otherwise it
 * prints a documentation reference instead of SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Recommends gathering fixed object statistics before upgrade.
 */
@CheckInfo(contact = "kjones", fixable = true, lastModified = "11/21/18")
public class pre_fixed_objects extends Check {
  public pre_fixed_objects(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V122;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.RECOMMEND;
    rootOrder = RootOrder.ROOTORDER;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    final String checkCode = engine.assemble("DECLARE",
        "  fixed_objects_stats_recent  NUMBER := 0;",
        "  has_stats_cnt  number := 0;  -- # of fixed object tables that have stats",
        "  doc_name       VARCHAR2(80) := '';",
        "BEGIN",

        // if any of the dba_opstats_operations has a history of last 8 days
        // it means that fixed objects statistics has been gathered recently (last 8 days)
        "  select COUNT(operation) into fixed_objects_stats_recent",
        "  from SYS.DBA_OPTSTAT_OPERATIONS ",
        "  where operation ='gather_fixed_objects_stats' ",
        "  and start_time > systimestamp -  INTERVAL '8'  DAY;",
        "  -- If recent enough we are good",
        "  IF (fixed_objects_stats_recent != 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "    RETURN;",
        "  END IF;",
        "  -- find # of fixed object tables that have had stats collected",
        "  execute immediate 'select count(*) from sys.dba_tab_statistics",
        "               where owner = ''SYS'' and table_name like ''X$%''",
        "               and last_analyzed is not null'",
        "  into has_stats_cnt;",
        "",
        "  -- if none of the fixed obj tables have had stats collected",
        "  -- then gather fixed objects stats",
        "  -- else do nothing",
        "  if has_stats_cnt > 0 then",
        "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  else",
        "      doc_name := 'DB_VERSION_3_DOTS';",
        "      IF ('DB_VERSION_1_DOT' = '11.2') THEN",
        "        doc_name := doc_name || ' Oracle Database Performance Tuning Guide';",
        "      ELSIF ('DB_VERSION_1_DOT' = '12.1' OR 'DB_VERSION_3_DOTS' = '12.2.0.1') THEN",
        "        doc_name := doc_name || ' Oracle Database SQL Tuning Guide';",
        "      ELSE",
        "        doc_name := doc_name || ' Oracle Database Upgrade Guide';",
        "      END IF;",
        "      DBMS_OUTPUT.PUT_LINE(doc_name);",
        "  end if;",
        "END;",
        "/");
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
    // The returned block is the same for every container and for both values of run.
    final String fixUpCode = engine.assemble("DECLARE",
        "BEGIN",
        "   SYS.DBMS_STATS.GATHER_FIXED_OBJECTS_STATS;",
        "END;",
        "/");
    return Action.newPlSqlAction(fixUpCode);
  }
}
