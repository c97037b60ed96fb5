/*
 * Emits a PL/SQL block that reports FAILURE only when all of the following hold: the database is a
 * primary, some log_archive_dest parameter points to a SERVICE, and at least one standby
 * destination is not both VALID and NO GAP. In every other case the block prints SUCCESS. The Java
 * class only configures INFO-level precheck metadata and assembles the script.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Processing archive dest end-to-end to detect if there is a standby database. And, if it is,
 * it checks whether it is synchronized.
 */

@CheckInfo(contact = "mmiller", // author
        fixable = false, // fixable true or false
        lastModified = "08/08/18")
public class sync_standby_db extends Check {

  /**
   * Called by the engine.
   *
   * @param engine
   */
  public sync_standby_db(final ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;  // PDB Compatible
    fixable = false;  // Check is fixable or is not fixable
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.INFO;
  }

  @Override
  public Action checkCode(final String oh, final String conName) {

    // The first two SELECT INTO statements act as guards. If either finds no row, it raises
    // NO_DATA_FOUND, the inner handler sets status to 0, and the count query is skipped. rownum <=
    // 1 stops the parameter query from returning several rows, which would raise TOO_MANY_ROWS, an
    // error this block does not handle. Example: a primary with two standby destinations, one of
    // which shows a gap, gives a count of 1, status 1 and FAILURE.
    final String checkCode = engine.assemble(
      "DECLARE",
      "  t_null                 CHAR(1);",
      "  status                 NUMBER := 0;",
      "  unsynch_standby_count  NUMBER := 0;",
      "BEGIN",
      "  BEGIN",
      "    EXECUTE IMMEDIATE 'SELECT NULL FROM sys.v$parameter WHERE",
      "       name LIKE ''log_archive_dest%'' AND upper(value) LIKE ''SERVICE%''",
      "       AND rownum <=1'",
      "    INTO t_null;",
      "   ",
      "    EXECUTE IMMEDIATE 'SELECT NULL FROM sys.v$database WHERE",
      "       database_role=''PRIMARY'''",
      "    INTO t_null;",
      "   ",
      "    EXECUTE IMMEDIATE 'SELECT COUNT(*)",
      "                         FROM SYS.V$ARCHIVE_DEST_STATUS DS, SYS.V$ARCHIVE_DEST D",
      "                         WHERE DS.DEST_ID = D.DEST_ID",
      "                               AND D.TARGET = ''STANDBY''",
      "                               AND NOT (DS.STATUS = ''VALID'' AND DS.GAP_STATUS = " +
        "''NO GAP'')'",
      "    INTO unsynch_standby_count;",
      "    IF (unsynch_standby_count > 0) THEN",
      "        status := 1;",
      "    END IF;",
      "   ",
      "  EXCEPTION",
      "      WHEN NO_DATA_FOUND THEN status := 0;",
      "  END;",
      "   ",
      "  IF (status = 0) THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "   END IF;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  } // checkCode

}
