/*
 * Looks for privilege analysis data before the upgrade. As a fixup, it disables enabled privilege
 * captures and generates their results. checkCode emits a PL/SQL block that reports when any
 * capture is enabled or any privilege capture log table holds rows. fixUpCode logs the enabled
 * captures, disables each enabled one except ORA$DEPENDENCY, then generates results only for those
 * it disabled successfully.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dgreen",
          fixable = true,
          lastModified = "10/10/18")
public class pa_profile extends Check {

   /**
    * Warning-level precheck, fixable, with minIncVersion V121, also run in PDBs.
    */
   public pa_profile(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Version.V121;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
    // If either view is missing, SUCCESS is printed without further queries. The enabled count
    // swallows its own errors and then stays 0. Each FETCH_ROWS call adds one log table name to
    // v_tab from index 1 onward, so v_tab(1..row_count) holds them all. Each name is quoted by
    // ENQUOTE_NAME without case change and counted, stopping at the first nonempty table. Any
    // other error closes the cursor if it is open and prints the report token.
    String pa_profs = engine.assemble(
      "DECLARE",
      "  c             NUMBER;",
      "  d             NUMBER;",
      "  v_tab         DBMS_SQL.VARCHAR2_TABLE;",
      "  enabled_count NUMBER := 0;",
      "  tab_name      VARCHAR2(130);",
      "  v_count       NUMBER := 0;",
      "  row_count     NUMBER := 0;",
      "  issue_found   BOOLEAN := FALSE;",
      "  pa_view       VARCHAR2(128) := 'SYS.DBA_PRIV_CAPTURES';",
      "BEGIN",
      "  -- return success if view SYS.DBA_PRIV_CAPTURES does not exist",
      "  SELECT COUNT(*) INTO v_count ",
      "    FROM SYS.DBA_OBJECTS ",
      "    WHERE OWNER = 'SYS' AND OBJECT_NAME = 'DBA_PRIV_CAPTURES' AND OBJECT_TYPE = 'VIEW';",
      "  IF v_count = 0 THEN",
      "    dbms_output.put_line('SUCCESS');",
      "    return;",
      "  END IF;",
      "  -- return success if view SYS.DBA_SECUREFILE_LOG_TABLES does not exist",
      "  SELECT COUNT(*) INTO v_count ",
      "    FROM SYS.DBA_OBJECTS ",
      "    WHERE OWNER = 'SYS' AND OBJECT_NAME = 'DBA_SECUREFILE_LOG_TABLES' AND OBJECT_TYPE = 'VIEW';",
      "  IF v_count = 0 THEN",
      "    dbms_output.put_line('SUCCESS');",
      "    return;",
      "  END IF;",
      "  BEGIN",
      "    EXECUTE IMMEDIATE 'SELECT COUNT(name) FROM ' || pa_view || ' WHERE enabled=''Y''' INTO enabled_count;",
      "  EXCEPTION",
      "      WHEN OTHERS THEN NULL;",
      "  END;",
      "  c := DBMS_SQL.OPEN_CURSOR;",
      "  DBMS_SQL.PARSE(c, 'SELECT table_name",
      "                     FROM sys.dba_securefile_log_tables",
      "                     WHERE log_name LIKE ''ORA$PA_%'' OR log_name LIKE ''ORA$PRIV_CAPTURE_%''', ",
      "                 DBMS_SQL.NATIVE);",
      "  DBMS_SQL.DEFINE_ARRAY(c, 1, v_tab, 1, 1);",
      "  /* execute SQL statement */",
      "  d := DBMS_SQL.EXECUTE(c);",
      "  /* retrieve column values to column table */",
      "  LOOP",
      "    EXIT WHEN DBMS_SQL.FETCH_ROWS(c) = 0;",
      "    row_count := row_count + 1;",
      "    DBMS_SQL.COLUMN_VALUE(c, 1, v_tab);",
      "  END LOOP;",
      "  DBMS_SQL.CLOSE_CURSOR(c);",
      "  FOR i IN 1..row_count LOOP",
      "    tab_name := DBMS_ASSERT.ENQUOTE_NAME(v_tab(i), FALSE);",
      "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM ' || tab_name INTO v_count;",
      "    IF v_count > 0 THEN",
      "      issue_found := TRUE;",
      "      EXIT;",
      "    END IF;",
      "  END LOOP;",
      "  IF (enabled_count > 0 OR issue_found) THEN",
      "    dbms_output.put_line('C_ORACLE_VERSION_REPORT');",
      "    return;",
      "  ELSE",
      "    dbms_output.put_line('SUCCESS');",
      "    return;",
      "  END IF;",
      "EXCEPTION",
      "  WHEN OTHERS THEN",
      "    IF DBMS_SQL.IS_OPEN(c) THEN",
      "      DBMS_SQL.CLOSE_CURSOR(c);",
      "    END IF;",
      "    dbms_output.put_line('C_ORACLE_VERSION_REPORT');",
      "    return;",
      "END;", "/");
    return Action.newPlSqlAction(pa_profs);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {

    // Dry runs return at once, before any query is issued.
    if (!run) {
      return Action.newJavaFix();
    }

    // log the privilege captures that are still enabled
    List<String> names =
      sql.quickSQL(conName, "SELECT NAME FROM SYS.DBA_PRIV_CAPTURES WHERE enabled='Y' ORDER BY NAME;");
    // Enabled capture names are logged as one list, such as [CAP1, CAP2], before anything is
    // changed.
    logger.info(lang.entxt("PA_PROFILE_CHECK", names.toString()),
            lang.txt("PA_PROFILE_CHECK", names.toString()));

    // disable the enabled privilege captures on the source DB
    List<String> captureRows = sql.quickSQL (conName,
        "SELECT NAME||'#'||ENABLED FROM DBA_PRIV_CAPTURES WHERE NAME != 'ORA$DEPENDENCY';");
    // Each captureRows row is NAME#ENABLED, so the split puts the name at index 0 and the flag at index
    // 1. Only names that DISABLE_CAPTURE accepted are collected here.
    List<String> enabledCaptures = new ArrayList<>();
    for (String row : captureRows) {
      String[] columns = row.split("#");
      String name = columns[0];
      String enabled = columns[1];

      if (enabled.equalsIgnoreCase("y")) {
        try {
          StringBuilder sb = new StringBuilder();
          // Single quotes in the name are doubled, so O'X is passed as 'O''X'.
          List<String> output =
              sql.quickSQL(conName,
              "EXEC DBMS_PRIVILEGE_CAPTURE.DISABLE_CAPTURE('" + name.replace("'", "''") + "');");
          enabledCaptures.add(name);
          for (String line : output) {
            sb.append(line)
                .append(System.lineSeparator());
          }
          logger.info(sb.toString());
        } catch (SQLException e) {
          // Error code 47944 is logged and that capture is skipped without being collected. Any
          // other SQLException is rethrown, which ends the fixup and leaves later captures
          // untouched.
          if (e.getErrorCode() != 47944) {
            throw e;
          }

          logger.info(e.getMessage());
        }
      }
    }

    // generate privilege analysis reports
    for (String xName : enabledCaptures) {
      // Results are generated only for captures disabled above, with the same 47944 handling. Each
      // call's output lines are joined by the system line separator and logged as one entry.
      try {
        StringBuilder sb = new StringBuilder();
        List<String> output =
            sql.quickSQL(conName, "EXEC DBMS_PRIVILEGE_CAPTURE.GENERATE_RESULT('" + xName.replace("'", "''") + "');");
        for (String line : output) {
          sb.append(line)
              .append(System.lineSeparator());
        }
        logger.info(sb.toString());
      } catch (SQLException e) {
        if (e.getErrorCode() != 47944) {
          throw e;
        }
        logger.info(e.getMessage());
      }
    }

    return Action.newJavaFix();

  }
}
