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
 * Prompt to upgrade APEX patch
 *
 */
@CheckInfo (
        contact = "bjones",
        fixable = false,
        lastModified = "12/07/18")
public class apex_patch extends Check
{

  public apex_patch(ChecksEngine engine)
  {
    super(engine);

    PDBCompatible = true;
    fixable = false;
    minIncVersion     = Constants.NONE;
    maxExcVersion     = Constants.NONE;
    removedInRelease = Version.V18;
    stage = Stage.POSTCHECKS;
    severity = Check.Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName)
           throws SQLException
  {
    List<String> tmp =
      sql.quickSQL(conName,
        "select version" +
        " from sys.registry$ " +
        "where cid = 'APEX' and namespace='SERVER';");

    if (tmp.size() == 0)
    {
      return Action.newJavaResult("SUCCESS");
    }

    /* Fetch the exact installed version from sys.registry$ */
    String db_full_apex_version = tmp.get(0);
    /* Fetch the APEX version to compare against */
    String high_version_apex = engine.val("C_APEX_VERSION_4_DOTS");

    /* Indicates if the first part of the version will be changed */
    boolean apex_will_be_upgraded = 
      Utilities.cmpVersions(db_full_apex_version,
                                  high_version_apex, 1) < 0;
    /* Indicates if the installed version reaches the compared four-part version */
    boolean apex_patch_level_met = 
      Utilities.cmpVersions(db_full_apex_version, high_version_apex, 4) >= 0;
    /*
     * Return a string to indicate that the first part of the version -not-
     * going to change and the before vs after versions -have- to differ.
     */
    if (!apex_will_be_upgraded && !apex_patch_level_met)
    {
      String result = engine.val("DB_VERSION_4_DOTS") + "#" +
        high_version_apex + "#" +
        Utilities.convert_version_to_n_dots(high_version_apex, 1) + "#" +
        db_full_apex_version;
      return Action.newJavaResult(result);
    }

    // Otherwise return success
    return Action.newJavaResult("SUCCESS");
  }
}
