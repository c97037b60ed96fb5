package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/*
 * This check is used to prompt the user that their APEX
 * requires a manual upgrade before the DB upgrade.
 */
@CheckInfo (
        contact = "asmith",
        fixable = false,
        lastModified = "12/07/18")
public class apex_manual_upgrade extends Check
{

  public apex_manual_upgrade(ChecksEngine engine)
  {
    super(engine);

    PDBCompatible = true;
    fixable = false;
    minIncVersion     = Constants.NONE;
    maxExcVersion     = Constants.NONE;
    introducedInRelease = Version.V18;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName)
           throws SQLException
  {
    List<String> tmp = 
      sql.quickSQL(conName, 
                   "SELECT version FROM sys.registry$ " + 
                   "WHERE cid = 'APEX' and namespace='SERVER';");

    if (tmp.size() == 0)
    {
      return Action.newJavaResult("SUCCESS");
    }

    // Fetch the exact installed version from sys.registry$
    String db_full_apex_version = tmp.get(0);

    // Fetch the APEX version to compare against
    String high_version_apex = engine.val("C_APEX_VERSION_4_DOTS");

    /*
     * The check should return failure only if installed version of APEX
     * is less than the version fetched above and success otherwise.
     */
    if (Utilities.cmpVersions(db_full_apex_version, high_version_apex) < 0)
    {
      return Action.newJavaResult("FAILURE");
    }
    else
    {
      return Action.newJavaResult("SUCCESS");
    }
  }
}
