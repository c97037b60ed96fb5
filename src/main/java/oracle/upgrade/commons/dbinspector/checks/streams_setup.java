/*
 * Generates a PL/SQL block that decides whether the database still holds a Streams configuration,
 * printing FAILURE if so and SUCCESS if not. Capture, synchronous capture and apply processes
 * whose purpose is one of the four listed values set streams_configuration directly. Capture and
 * apply processes with any other purpose set oggxstr_configuration instead. Only when neither flag
 * is set does the block sum the row counts of ten leftover-metadata views, and a nonzero total
 * also counts as Streams. The Java side only sets WARNING-level precheck metadata and wraps the
 * assembled text.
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
 * Check streams in database.
 */


@CheckInfo(contact = "rroe",
        fixable = false, // Check is fixable or is not fixable
        lastModified = "02/20/19")
public class streams_setup extends Check {

  /**
   * Called by the engine.
   *
   * @param engine
   */
  public streams_setup(final ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;  // PDB Compatible
    fixable = false;  // Check is fixable or is not fixable
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V19;
    introducedInRelease = Version.V19;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(final String oh, final String conName) {

    // The block reuses capture_count and apply_count. The first IF must read them before the NOT
    // IN queries overwrite them, otherwise the Streams flag would be decided from the
    // other-purpose counts. Example: one capture with purpose 'Streams' and nothing else gives 1 >
    // 0, so streams_configuration becomes TRUE, the leftover scan is skipped and FAILURE prints. A
    // single capture with another purpose sets only oggxstr_configuration, which also skips the
    // scan and yields SUCCESS. In the leftover scan each view's count passes through streams_data
    // into streams_setup, so 2 propagations plus 1 prepared table give 3, which sets the flag.
    final String checkCode = engine.assemble(
      "DECLARE",
      "  streams_configuration    BOOLEAN := FALSE;",
      "  oggxstr_configuration    BOOLEAN := FALSE;",
      "  streams_data        NUMBER := 0;",
      "  streams_setup       NUMBER := 0;",
      "  capture_count       NUMBER := 0;",
      "  apply_count         NUMBER := 0;",
      "  sync_capture_count  NUMBER := 0;",
      "BEGIN",
      "",
      "  EXECUTE IMMEDIATE " +
        " 'SELECT count(1) FROM sys.dba_capture where purpose IN " +
        "(''Streams'', ''XStream Streams'', ''AUDIT VAULT'',  ''CHANGE DATA CAPTURE'')' into " +
        "capture_count;",
      "",
      "  EXECUTE IMMEDIATE 'SELECT COUNT(1) FROM sys.dba_sync_capture' into sync_capture_count;",
      "",
      "  EXECUTE IMMEDIATE " +
        " 'SELECT count(1) FROM sys.dba_apply where purpose IN " +
        "(''Streams'', ''XStream Streams'', ''AUDIT VAULT'',  ''CHANGE DATA CAPTURE'')' into " +
        "apply_count;",
      "",
      "  IF (capture_count + sync_capture_count + apply_count) > 0 THEN",
      "    streams_configuration := TRUE;",
      "  END IF;",
      "",
      "  EXECUTE IMMEDIATE " +
        " 'SELECT count(1) FROM sys.dba_capture where purpose NOT IN " +
        "(''Streams'', ''XStream Streams'', ''AUDIT VAULT'',  ''CHANGE DATA CAPTURE'')' into " +
        "capture_count;",
      "",
      "  EXECUTE IMMEDIATE " +
        " 'SELECT count(1) FROM sys.dba_apply where purpose NOT IN " +
        "(''Streams'', ''XStream Streams'', ''AUDIT VAULT'',  ''CHANGE DATA CAPTURE'')' into " +
        "apply_count;",
      "",
      "  IF (capture_count + apply_count) > 0 THEN",
      "    oggxstr_configuration := TRUE;",
      "  END IF;",
      "",
      "  -- additional checks:",
      "  -- even if we dont have any capture/apply, there could be some configuration left behind.",
      "  -- skip this checks if we have an ogg/xstream configuration, this data will be retained.",
      "  -- skip this checks if we already found a streams only configuration.",
      "  IF NOT oggxstr_configuration AND NOT streams_configuration THEN",
      "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_propagation' into streams_data;",
      "    streams_setup := streams_setup + streams_data;",
      "",
      "    EXECUTE IMMEDIATE " +
        "'SELECT count(*) FROM sys.dba_streams_message_consumers WHERE queue_owner != ''SYS'''",
      "    into streams_data;",
      "    streams_setup := streams_setup + streams_data;",
      "",
      "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_apply_instantiated_objects' into " +
        "streams_data;",
      "    streams_setup := streams_setup + streams_data;",
      "",
      "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_apply_instantiated_global' into " +
        "streams_data;",
      "    streams_setup := streams_setup + streams_data;",
      "",
      "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_capture_prepared_tables' into " +
        "streams_data;",
      "    streams_setup := streams_setup + streams_data;",
      "",
      "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_sync_capture_prepared_tabs' into " +
        "streams_data;",
      "    streams_setup := streams_setup + streams_data;",
      "",
      "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_capture_prepared_schemas' into " +
        "streams_data;",
      "    streams_setup := streams_setup + streams_data;",
      "",
      "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_capture_prepared_database' into " +
        "streams_data;",
      "    streams_setup := streams_setup + streams_data;",
      "",
      "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_apply_conflict_columns' into " +
        "streams_data;",
      "    streams_setup := streams_setup + streams_data;",
      "",
      "    EXECUTE IMMEDIATE 'SELECT count(*) FROM sys.dba_apply_key_columns' into streams_data;",
      "    streams_setup := streams_setup + streams_data;",
      "",
      "    IF streams_setup != 0 THEN",
      "      streams_configuration := TRUE;",
      "    END IF;",
      "  END IF;",
      "",
      "  IF not streams_configuration",
      "  THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "", " EXCEPTION WHEN OTHERS THEN",
      "   IF sqlcode = -942 THEN",
      "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "   END IF;",
      "END;",
      "/"
    );
    // The exception handler prints SUCCESS only for sqlcode -942, the table-or-view-does-not-exist
    // error, which covers a dictionary view missing from the database. Any other error is caught
    // by WHEN OTHERS and ends the block without printing either SUCCESS or FAILURE.
    return Action.newPlSqlAction(checkCode);
  } // checkCode

}
