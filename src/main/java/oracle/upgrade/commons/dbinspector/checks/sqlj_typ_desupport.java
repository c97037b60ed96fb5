/*
 * Builds an anonymous PL/SQL block that counts SQLJ object types in the database. The block prints
 * SUCCESS when there are none and FAILURE otherwise. The constructor sets the check's metadata,
 * and checkCode only assembles the script text, so nothing is queried on the Java side.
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
 * Check Code for 12.2 upgrade.
 */

@CheckInfo(contact = "jdoe", // author
        fixable = false, // fixable true or false
        lastModified = "08/08/18")
public class sqlj_typ_desupport extends Check {

  /**
   * Called by the engine.
   *
   * @param engine
   */
  public sqlj_typ_desupport(ChecksEngine engine) {
    // The flags are assigned after super(engine) returns, so these are the values this check
    // carries. ERROR severity marks any SQLJ type found as an error-level finding.
    super(engine);
    PDBCompatible = true;   // PDB Compatible
    fixable = false;  // Check has no fixup
    minIncVersion = Constants.NONE;
    maxExcVersion = Version.V12202;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(final String OH, final String CON_NAME) {
    // The block first looks up the two view names in DBA_OBJECTS and counts rows only through
    // EXECUTE IMMEDIATE, so it still compiles when a view is absent. If both views exist,
    // CDB_SQLJ_TYPES is the one counted. If neither exists, sqlj_type_cnt stays 0 and the block
    // prints SUCCESS. Example: three rows in the counted view give 3, which prints FAILURE.
    final String checkCode = engine.assemble(
      "DECLARE",
      "  cdb_sqlj_exists number := 0;",
      "  dba_sqlj_exists number := 0;",
      "  sqlj_type_cnt   number := 0;",
      "BEGIN",
      "  ",
      "  select count(*) into cdb_sqlj_exists from SYS.DBA_OBJECTS ",
      "  where owner = 'SYS' and object_type = 'VIEW'",
      "                      and object_name = 'CDB_SQLJ_TYPES'",
      "                      and rownum <= 1;",
      "  ",
      "  select count(*) into dba_sqlj_exists from SYS.DBA_OBJECTS ",
      "  where owner = 'SYS' and object_type = 'VIEW'",
      "                      and object_name = 'DBA_SQLJ_TYPES'",
      "                      and rownum <= 1;",
      "   ",
      "  if (cdb_sqlj_exists > 0) then",
      "    execute immediate 'select count(*) from SYS.CDB_SQLJ_TYPES'",
      "      into sqlj_type_cnt;",
      "  elsif (dba_sqlj_exists > 0) then",
      "    execute immediate 'select count(*) from SYS.DBA_SQLJ_TYPES'",
      "      into sqlj_type_cnt;",
      "  end if;",
      "  ",
      "  if (sqlj_type_cnt = 0) then",
      "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  else",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  end if;",
      "END;",
      "/" );
    return Action.newPlSqlAction(checkCode);
  } // checkCode

}
