/*
 * Fails an AutoUpgrade restoration run, as an error, when the database is not in ARCHIVELOG mode,
 * reading log_mode from v$database. A run without restoration passes at once, without any query.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/*
 * Check if archive mode is on for restoration
 **/
@CheckInfo(contact = "JDOE",
           fixable = false,
           lastModified = "05/13/17")
public class archive_mode_on extends Check
{
  public archive_mode_on(ChecksEngine engine)
  {
    super(engine);

    PDBCompatible = false;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;

    stage = Stage.PRECHECKS;
    severity = Check.Severity.ERROR;
    runScope = Check.RunScope.AUTOUPGRADE;
  }

  @Override
  public Action checkCode(String oh, String conName)
           throws SQLException
  {
    // Whether restoration is in use decides if the log mode matters at all.
    if (!uc.isRestoration())
    {
      return Action.newJavaResult("SUCCESS");
    }

    // An empty result fails, as does any value other than exactly ARCHIVELOG, such as
    // NOARCHIVELOG.
    String sqlCode = "select log_mode from sys.v$database;";
    List<String> log_mode = sql.quickSQL(conName, sqlCode);

    // Fail if database is not in archive mode
    if (log_mode.isEmpty() || 
          !log_mode.get(0).equals("ARCHIVELOG"))
    {
      return Action.newJavaResult("FAILURE");
    }

    return Action.newJavaResult("SUCCESS");
  }
}
