/*
 * Counts SYSTEM-owned objects that share both name and type with a SYS-owned object, leaving out a
 * fixed set of names. A count of zero gives 'SUCCESS' and any other count gives 'FAILURE'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
  contact = "dev3",
  fixable = false,
  lastModified="12/17/20"
)
public class duplic_sys_system_objs extends Check {

  public duplic_sys_system_objs(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V122;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  } 

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    // Check for duplicate SYS and SYSTEM objects

    String query = String.join(" ", 
      "SELECT count(*) FROM sys.dba_objects",
      " WHERE object_name||'_'||object_type in",
      "   (SELECT object_name||'_'||object_type",
      "    FROM sys.dba_objects WHERE owner = 'SYS')",
      " AND owner = 'SYSTEM'",
      " AND object_name NOT IN ('AQ$_SCHEDULES','AQ$_SCHEDULES_PRIMARY',",
      "                         'DBMS_REPCAT_AUTH','DBMS_REPCAT_AUTH');"
    );

    // Name and type are joined as name_type, so SYSTEM table FOO matches SYS table FOO through
    // 'FOO_TABLE', but not a SYS view FOO. The count text returned by sql.simpleQuery is parsed as
    // an int, so a non-numeric result throws NumberFormatException.
    int queryCount = Integer.parseInt(sql.simpleQuery(conName, query));

    if (queryCount == 0 ) 
      return Action.newJavaResult("SUCCESS");
    else
      return Action.newJavaResult("FAILURE");

  }
}
