/*
 * Checks that both SYS and SYSTEM use SYSTEM as their default tablespace, and provides a fixup
 * that resets whichever does not. checkCode prints SUCCESS when both match, and otherwise prints a
 * '#'-separated report line carrying the two tablespace names. fixUpCode reads each user again and
 * issues ALTER USER only for a user whose default is not SYSTEM.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check the default tablespace for SYS and SYSTEM
 */

@CheckInfo(contact = "mmiller", // author
        fixable = true, // fixable true or false
        lastModified = "08/29/18")
public class sys_default_tablespace extends Check {

  /**
   * Called by the engine.
   *
   * @param engine
   */
  public sys_default_tablespace(final ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;  // PDB Compatible
    fixable = true;  // Check has a fixup
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(final String oh, final String conName) {

    // Each SELECT INTO on dba_users would raise NO_DATA_FOUND if the user row were missing, and
    // this block has no handler for it. Example: SYS on USERS and SYSTEM on SYSTEM fails the IF
    // and prints the report tokens followed by #USERS#SYSTEM.
    final String checkCode = engine.assemble(
      "DECLARE",
      "  t_ts1       VARCHAR2(30);",
      "  t_ts2       VARCHAR2(30);",
      "  status      NUMBER;",
      "BEGIN",
      "  ",
      "  EXECUTE IMMEDIATE 'SELECT default_tablespace FROM sys.dba_users WHERE username = " +
        "''SYS'''",
      "  INTO t_ts1;",
      "  EXECUTE IMMEDIATE 'SELECT default_tablespace FROM sys.dba_users WHERE username = " +
        "''SYSTEM'''",
      "  INTO t_ts2;",
      "  ",
      "  IF (t_ts1 = 'SYSTEM') AND (t_ts2 = 'SYSTEM') THEN",
      "    -- Everything is fine.",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT#DB_VERSION_4_DOTS#'||t_ts1||'#'||t_ts2);",
      "  END IF;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  } // checkCode

  @Override
  public Action fixUpCode(final String oh, final String conName, final boolean run) {

    // Each user is re-read just before the ALTER, so the fixup changes only users still off
    // SYSTEM. pSqlcode is set to 1 and never updated, so every appended result reads 1. result_txt
    // starts as '', and concatenating onto it keeps only the other text, so fixing only SYSTEM
    // yields its message preceded by the ch_crlf text. Example: with only SYS off SYSTEM, the
    // block prints 'Altering SYS schema default tablespace.  Result: 1'.
    final String fixUpCode = engine.assemble(
      "DECLARE",
      "  t_result_txt VARCHAR2(1000);",
      "  t_ts1        VARCHAR2(128);",
      "  result_txt   CLOB;",
      "  pSqlcode     NUMBER;",
      "  ch_crlf      VARCHAR2(5):='CRLF';",
      "BEGIN",
      "  --",
      "  --  Check both SYS and SYSTEM and reset if needed",
      "  --",
      "  result_txt := '';",
      "  pSqlcode := 1;",
      "  EXECUTE IMMEDIATE 'SELECT default_tablespace FROM sys.dba_users WHERE username = " +
        "''SYS'''  ",
      "  INTO t_ts1;",
      "  IF (t_ts1 != 'SYSTEM') THEN",
      "    result_txt := 'Altering SYS schema default tablespace.  Result: ';",
      "    EXECUTE IMMEDIATE 'ALTER USER SYS DEFAULT TABLESPACE SYSTEM';",
      "    result_txt := result_txt || TO_CHAR(pSqlcode);",
      "  END IF;",
      "  ",
      "  EXECUTE IMMEDIATE 'SELECT default_tablespace FROM sys.dba_users WHERE username = " +
        "''SYSTEM'''  ",
      "  INTO t_ts1;",
      "  IF (t_ts1 != 'SYSTEM') THEN",
      "    result_txt := result_txt || ch_crlf || 'Altering SYSTEM schema default tablespace " +
        "Result: ';",
      "    EXECUTE IMMEDIATE 'ALTER USER SYSTEM DEFAULT TABLESPACE SYSTEM';",
      "    result_txt := result_txt || TO_CHAR(pSqlcode);",
      "  END IF;",
      "  DBMS_OUTPUT.PUT_LINE(result_txt);",
      "END;",
      "/");
    return Action.newPlSqlAction(fixUpCode);
  } // fixUpCode

}
