/*
 * Finds objects left INVALID before an upgrade and, as its fixup, recompiles them. checkCode reads
 * job_queue_processes and runs a PL/SQL block through sql.quickSQL. The block prints either
 * SUCCESS or a token followed by the count of objects whose status is not VALID. When it is not
 * SUCCESS, a localized UTLRP_SERIALLY or UTLRP_PARALLEL message, picked from that parameter, is
 * appended. fixUpCode hands the container to CallCompile and turns a status of 1 into an
 * SQLException. The fields set in the constructor tell the engine the stage, severity, version
 * range and container rules.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.autoupgrade.dbupgrade.CallCompile;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Make sure there are no INVALID objects in the database
 */
@CheckInfo(contact = "dev_one",  fixable = true,  lastModified = "1/16/2019")
public class invalid_objects_exist extends Check {
  
  /**
   * Shared language instance used only to fetch the localized UTLRP_SERIALLY or UTLRP_PARALLEL
   * message in checkCode.
   */
  private final Language lang = Language.getInstance();
  /**
   * Default Constructor
   * @param engine ChecksEngine
   */
  public invalid_objects_exist(ChecksEngine engine) {
    super(engine);
    // Runs in PDBs with no version bounds, during prechecks, as a fixable WARNING in root order.
    this.PDBCompatible     = true;
    this.fixable           = true;
    this.minIncVersion     = Constants.NONE;
    this.maxExcVersion     = Constants.NONE;
    this.stage             = Stage.PRECHECKS;
    this.severity          = Check.Severity.WARNING;
    this.rootOrder         = Check.RootOrder.ROOTORDER;
    this.skipFixupIfPreviouslySuccessful = true;
  }
  
  @Override
  public Action checkCode(String oh, String conName) throws SQLException{
    // Read before the PL/SQL runs. The value may arrive quoted, which is why quotes are stripped
    // before parsing below. It may also be null, which selects the parallel message.
    String current_job_queue_processes = engine.getParameterValue("job_queue_processes");
    // invalid_objs becomes TRUE only when the first probe finds an INVALID object whose name does
    // not start with BIN$. NO_DATA_FOUND from SELECT ... INTO leaves it FALSE. For in-place
    // upgrades the probe also skips objects reached through dba_dependencies from the listed views
    // and packages, and skips V_$ROLLNAME. The separate count of every non-VALID object is what
    // gets printed after the token.
    String checkCode = engine.assemble(
        "DECLARE",
        "  t_null              CHAR(1);",
        "  invalid_objs        BOOLEAN := FALSE;",
        "  t_invalid_objs      NUMBER;",
        "BEGIN",
        "  --",
        "  -- Check for INVALID objects",
        "  -- For 'inplace' upgrades check for invalid objects that can be excluded",
        "  -- as they may have changed between releases and don't need to be reported.",
        "  --",

        "  -- For all other types of upgrades, use the simple query below to",
        "  -- eliminate running the intricate queries except when they are needed.",
        "  --",
        "  BEGIN",
        "    IF NOT DB_INPLACE_UPGRADE  THEN",
        "      EXECUTE IMMEDIATE 'SELECT NULL FROM sys.dba_objects",
        "          WHERE status = ''INVALID'' AND object_name NOT LIKE ''BIN$%'' AND",
        "             rownum <=1'",
        "      INTO t_null;",
        "      -- For patch release - update the objects in the query below",
        "    ELSE",
        "      -- V_$ROLLNAME special cased because of references  to x$ tables",
        "      EXECUTE IMMEDIATE 'SELECT NULL FROM SYS.DBA_OBJECTS",
        "           WHERE status = ''INVALID'' AND object_name NOT LIKE ''BIN$%'' AND",
        "              rownum <=1 AND",
        "              object_name NOT IN",
        "                 (SELECT name FROM SYS.dba_dependencies",
        "                    START WITH referenced_name IN (",
        "                         ''V$LOGMNR_SESSION'', ''V$ACTIVE_SESSION_HISTORY'',",
        "                         ''V$BUFFERED_SUBSCRIBERS'',  ''GV$FLASH_RECOVERY_AREA_USAGE'',",
        "                         ''GV$ACTIVE_SESSION_HISTORY'', ''GV$BUFFERED_SUBSCRIBERS'',",
        "                         ''V$RSRC_PLAN'', ''V$SUBSCR_REGISTRATION_STATS'',",
        "                         ''GV$STREAMS_APPLY_READER'',''GV$ARCHIVE_DEST'',",
        "                         ''GV$LOCK'',''DBMS_STATS_INTERNAL'',''V$STREAMS_MESSAGE_TRACKING'',",
        "                         ''GV$SQL_SHARED_CURSOR'',''V$RMAN_COMPRESSION_ALGORITHM'',",
        "                         ''V$RSRC_CONS_GROUP_HISTORY'',''V$PERSISTENT_SUBSCRIBERS'',''V$RMAN_STATUS'',",
        "                         ''GV$RSRC_CONSUMER_GROUP'',''V$ARCHIVE_DEST'',''GV$RSRCMGRMETRIC'',",
        "                         ''GV$RSRCMGRMETRIC_HISTORY'',''V$PERSISTENT_QUEUES'',''GV$CPOOL_CONN_INFO'',",
        "                         ''GV$RMAN_COMPRESSION_ALGORITHM'',''DBA_BLOCKERS'',''V$STREAMS_TRANSACTION'',",
        "                         ''V$STREAMS_APPLY_READER'',''GV$SGA_DYNAMIC_FREE_MEMORY'',''GV$BUFFERED_QUEUES'',",
        "                         ''GV$RSRC_PLAN_HISTORY'',''GV$ENCRYPTED_TABLESPACES'',''V$ENCRYPTED_TABLESPACES'',",
        "                         ''GV$RSRC_CONS_GROUP_HISTORY'',''GV$RSRC_PLAN'',",
        "                         ''GV$RSRC_SESSION_INFO'',''V$RSRCMGRMETRIC'',''V$STREAMS_CAPTURE'',",
        "                         ''V$RSRCMGRMETRIC_HISTORY'',''GV$STREAMS_TRANSACTION'',''DBMS_LOGREP_UTIL'',",
        "                         ''V$RSRC_SESSION_INFO'',''GV$STREAMS_CAPTURE'',''V$RSRC_PLAN_HISTORY'',",
        "                         ''GV$FLASHBACK_DATABASE_LOGFILE'',''V$BUFFERED_QUEUES'',",
        "                         ''GV$PERSISTENT_SUBSCRIBERS'',''GV$FILESTAT'',''GV$STREAMS_MESSAGE_TRACKING'',",
        "                         ''V$RSRC_CONSUMER_GROUP'',''V$CPOOL_CONN_INFO'',''DBA_DML_LOCKS'',",
        "                         ''V$FLASHBACK_DATABASE_LOGFILE'',''GV$HM_RECOMMENDATION'',",
        "                         ''V$SQL_SHARED_CURSOR'',''GV$PERSISTENT_QUEUES'',''GV$FILE_HISTOGRAM'',",
        "                         ''DBA_WAITERS'',''GV$SUBSCR_REGISTRATION_STATS'')",
        "                                AND referenced_type in (''VIEW'',''PACKAGE'') OR",
        "                          name = ''V_$ROLLNAME''",
        "                             CONNECT BY",
        "                               PRIOR name = referenced_name and",
        "                               PRIOR type = referenced_type)'",
        "      INTO t_null;",
        "    END IF;",
        "    invalid_objs := TRUE;",
        "    EXCEPTION",
        "      WHEN NO_DATA_FOUND THEN NULL;",
        "  END;",
        "  ",
        "  -- look for invalid objects",
        "  EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_objects ",
        "  WHERE status !=''VALID'' ' INTO t_invalid_objs;",
        "  ",
        "  --",
        "  -- Now get back to reporting the issue if we need to.",
        "  --",
        "  IF invalid_objs = FALSE THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS#'||t_invalid_objs);",
        "  END IF;",
        "END;",
        "/");
    // The block prints a single line, so only the first returned row is examined below.
    List<String> queryRows = sql.quickSQL(conName, checkCode);
    // Quotes are stripped before parsing, so a value of '1' becomes 1 and picks UTLRP_SERIALLY; 0
    // is serial too, while 4 picks UTLRP_PARALLEL. A null parameter goes straight to
    // UTLRP_PARALLEL. A non-numeric value makes Integer.parseInt throw NumberFormatException.
    String msg_job = current_job_queue_processes != null && 
                    Integer.parseInt(current_job_queue_processes.replace("'", "")) <= 1 ? lang.txt("UTLRP_SERIALLY",current_job_queue_processes) : lang.txt("UTLRP_PARALLEL",current_job_queue_processes);
    // An exact SUCCESS means the probe found nothing, so no job message is attached.
    if (queryRows.get(0).equals("SUCCESS"))
      return Action.newJavaResult("SUCCESS" );
    // Otherwise the job message is appended after a '#': DB_VERSION_4_DOTS#12 with a parameter of
    // 4 becomes DB_VERSION_4_DOTS#12# followed by the UTLRP_PARALLEL text.
    return Action.newJavaResult(String.join("",queryRows.get(0),"#",msg_job));
  }
  
  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception{
    // When run is false, an empty Java fix is returned and nothing is compiled.
    if (!run)
      return Action.newJavaFix();
    
    // CallCompile receives this check's job id, the target container, and the inherited uc,
    // logger, engine stage and sql objects; doCompilations then performs the work.
    CallCompile callCompile = new CallCompile(getJob().getJobId(), conName, uc, logger, engine.getStage(), sql);
    int compileStatus = callCompile.doCompilations();
    
    // A status of 1 becomes an SQLException with no message, so failure reaches the caller through
    // the exception rather than the returned Action. Any other status is treated as done.
    if (compileStatus == 1)
      throw new SQLException();
    
    return Action.newJavaFix();
  }
  
}
