/*
 * Finds tables owned by server-registered or flagged schemas that still have a column whose
 * coltype$ flags carry bit 256, which the query's own comment marks as data not upgraded. The
 * fixup runs ALTER TABLE ... UPGRADE INCLUDING DATA on each such table. Both checkCode and
 * fixUpCode only build PL/SQL text and wrap it with Action.newPlSqlAction, so no SQL runs from
 * Java here. The check prints SUCCESS or a token. The fixup prints c_success, or c_failure
 * followed by an error report bounded by C_STR_MAX.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Make sure no Oracle-supplied tables still need ALTER TABLE xxx UPGRADE INCLUDING DATA;
 * the fixup runs it on each such table.
 */
@CheckInfo(contact = "dev_two",  fixable = true,  lastModified = "02/12/19")
public class invalid_sys_tabledata extends Check {
  
  public invalid_sys_tabledata(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible     = true;
    this.fixable           = true;
    this.minIncVersion     = Constants.NONE;
    this.maxExcVersion     = Constants.NONE;
    this.stage             = Stage.PRECHECKS;
    this.severity          = Check.Severity.ERROR;
    // An ERROR-severity validation check in prechecks; with fixable true, fixUpCode supplies the
    // ALTER block as the remedy.
    this.isValidationCheck = true;
  }
  
  @Override
  public Action checkCode(String oh, String conName) {
    // ROWNUM <= 1 stops at the first match, so rows is always 0 or 1 and the check never scans
    // every flagged column. Owners come from the union of three sources: registry$ in the SERVER
    // namespace, registry$schemas in the SERVER namespace, and user$ rows with type#=1 and spare1
    // bit 256 set. The column join matches obj#, col# and intcol#. This ties each flag to its
    // exact column and table.
    String checkCode = engine.assemble(
        "DECLARE",
        "  query  VARCHAR2(4000);",
        "  rows   NUMBER;",
        "BEGIN",
        "  -- Use schemas from registry$ tables and from user$ (12.1)",
        "  query := 'SELECT count(1) ",
        "  FROM sys.obj$ o, sys.col$ c, sys.coltype$ t       ",
        "  WHERE BITAND(t.flags, 256) = 256 -- DATA_UPGRADED = NO  ",
        "    AND o.obj# = t.obj# AND c.OBJ# = t.obj#         ",
        "    AND c.COL# = t.col# AND t.intcol# = c.intcol#   ",
        "    AND o.type# = 2 AND o.owner# IN                 ",
        "       (SELECT schema# FROM sys.registry$ WHERE namespace = ''SERVER'' ",
        "        UNION                                         ",
        "        SELECT schema# FROM sys.registry$schemas WHERE namespace = ''SERVER''",
        "        UNION",
        "        SELECT user# FROM user$ WHERE type#=1 AND bitand(spare1,256)=256)",
        "    AND ROWNUM <=1';",
        "  execute immediate query into rows;",
        "  IF rows = 0 THEN",
        "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    -- An Oracle-Supplied table needing to be upgraded has been found",
        "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
        "  END IF;",
        "END;",
        "/");
    // Returned unexecuted as PL/SQL text; the engine runs it.
    return Action.newPlSqlAction(checkCode);
  }
  
  /**
   * run is not consulted; the same block is returned whether it is true or false.
   */
  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
    // The cursor uses DISTINCT, so a table with several flagged columns is altered only once.
    // Names are quoted through dbms_assert.enquote_name with FALSE, so their case is kept. Each
    // ALTER runs in its own block, so one failure is recorded via SQLERRM and the loop goes on.
    // t_error is reset per table, while t_took_error decides the final c_failure. Errors are
    // joined with a '\n' sequence. When the next error would push the report past C_STR_MAX, it is
    // replaced by a Too Many Tables notice; the existing text is trimmed if even that does not
    // fit, and the loop exits.
    return Action.newPlSqlAction(engine.assemble(
            "DECLARE",
            "  t_full_name  VARCHAR2(261); -- extra for quotes and .",
            "  t_sqltxt     VARCHAR2(4000);",
            "  t_new_err    VARCHAR2(500);",
            "  t_error      BOOLEAN := FALSE;",
            "  t_took_error BOOLEAN := FALSE;",
            "  t_sqlcode    NUMBER;  -- The last sql error we took",
            "  t_len        NUMBER;",
            "  result_txt   VARCHAR2(4000);",
            "  CURSOR t_tabs IS",
            "     SELECT DISTINCT u.name owner, o.name name",
            "     FROM sys.obj$ o, sys.user$ u, sys.col$ c, sys.coltype$ t",
            "     WHERE bitand(t.flags,256) = 256  -- NOT upgraded",
            "       AND t.intcol# = c.intcol# AND t.col# = c.col#",
            "       AND t.obj# = c.obj# AND c.obj# = o.obj#",
            "       AND o.type# = 2 AND o.owner# = u.user#",
            "       AND o.owner# IN",
            "          (SELECT distinct schema# FROM sys.registry$ WHERE NAMESPACE = 'SERVER'",
            "           UNION",
            "           SELECT DISTINCT schema# FROM sys.registry$schemas WHERE NAMESPACE = 'SERVER'",
            "           UNION",
            "           SELECT user# FROM user$ WHERE type#=1 AND bitand(spare1,256)=256);",
            "BEGIN",
            "  result_txt := '';",
            "  ",
            "  FOR tab IN t_tabs LOOP",
            "    BEGIN",
            "      t_full_name :=  dbms_assert.enquote_name(tab.owner, FALSE) || '.' ||",
            "                      dbms_assert.enquote_name(tab.name, FALSE);",
            "      EXECUTE IMMEDIATE 'ALTER TABLE ' || t_full_name || ' UPGRADE INCLUDING DATA';",
            "      EXCEPTION WHEN OTHERS THEN",
            "        t_error  := TRUE;",
            "        t_sqltxt := SQLERRM;",
            "        t_sqlcode  := SQLCODE;",
            "        t_took_error := TRUE;",
            "    END;",
            "   ",
            "    IF t_error THEN",
            "      IF result_txt IS NOT NULL THEN",
            "        -- If not the first, add a crlf",
            "        result_txt := result_txt || '\\n';",
            "      END IF;",
            "   ",
            "      t_new_err :=",
            "            '  Error upgrading: ' || t_full_name || '\\n' ||",
            "            '  Error Text:      ' || t_sqltxt || '\\n';",
            "   ",
            "      --",
            "      --  length returns NULL (and not zero) for null varchar2's",
            "      --",
            "      t_len := NVL(length(result_txt), 0);",
            "  ",
            "      IF (t_len + length (t_new_err) <= C_STR_MAX) THEN",
            "        --",
            "        -- will fit into our buffer",
            "        --",
            "        result_txt := result_txt || t_new_err;",
            "      ELSE",
            "        t_new_err := '\\n' ||",
            "           '  *** Too Many Tables ***' || '\\n' ||",
            "           '  *** Cleanup and re-execute to see more tables *** ';",
            "        --",
            "        -- see if this will fit on the end (should be",
            "        -- shorter than the actual error)",
            "        --",
            "        IF (t_len + length (t_new_err) < C_STR_MAX) THEN",
            "          -- Fits",
            "          result_txt := result_txt || t_new_err;",
            "        ELSE",
            "          --",
            "          -- Won't fit, cut some off and add the above error",
            "          --",
            "          result_txt := substr (result_txt, 1, t_len - length(t_new_err) - 1);",
            "          result_txt := result_txt || t_new_err;",
            "        END IF;",
            "        -- We are done.",
            "        EXIT;   -- Out of the loop",
            "      END IF;",
            "      t_error := FALSE;  -- Reset error",
            "    END IF;",
            "  END LOOP;",
            "    ",
            "  IF t_took_error THEN",
            "    DBMS_OUTPUT.PUT_LINE('c_failure');",
            "    DBMS_OUTPUT.PUT_LINE(result_txt);",
            "  ELSE",
            "    DBMS_OUTPUT.PUT_LINE('c_success');",
            "  END IF;",
            "END;",
            "/"));
  }
  
}
