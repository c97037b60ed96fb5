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
 * Notify user that APEX will be upgraded
 */
@CheckInfo (
        contact = "bjones",
        fixable = false,
        lastModified = "12/07/18")
public class apex_upgrade_msg extends Check
{

  public apex_upgrade_msg(ChecksEngine engine)
  {
    super(engine);

    PDBCompatible = true;
    fixable = false;
    minIncVersion     = Constants.NONE;
    maxExcVersion     = Constants.NONE;
    removedInRelease = Version.V18;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName)
           throws SQLException
  {
    List<String> tmp =
      sql.quickSQL(conName, "select version"
         + " from sys.registry$ "
         + "where cid = 'APEX' and namespace='SERVER';");

    if (tmp.size() == 0)
    {
      return Action.newJavaResult("SUCCESS");
    }
    /* Fetch the APEX version to compare against */
    String high_version_apex = engine.val("C_APEX_VERSION_4_DOTS");
    /* Fetch the exact installed version from sys.registry$ */
    String db_full_apex_version = tmp.get(0);
    /*
     * Indicates if the first part of the version will be changed
     * during DB upgrade.
     */
    boolean apex_will_be_upgraded = 
      Utilities.cmpVersions(db_full_apex_version, high_version_apex, 1) < 0;

    if (apex_will_be_upgraded)
    {
      String result = db_full_apex_version + '#' + high_version_apex;

      return Action.newJavaResult(result);
    }

    // Otherwise return success
    return Action.newJavaResult("SUCCESS");
  }
}
