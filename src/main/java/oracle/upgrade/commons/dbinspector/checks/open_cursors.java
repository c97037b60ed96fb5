/*
 * Flags a database that has an APEX server component registered when its open_cursors setting is
 * below the C_MIN_OPEN_CURSORS engine value, and can raise that setting in the upgrade pfile.
 * checkCode prefers the pfile value for the upgrade scope over the live v$parameter value.
 * fixUpCode writes the minimum into that same pfile scope, so after a fix a rerun of the check
 * reads the new value.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe",
          fixable = true,
          lastModified = "01/07/19")
public class open_cursors extends Check {

  /**
   * Runs as an error-level precheck, in PDBs as well. removedInRelease is V18 and no version
   * bounds are set.
   */
  public open_cursors(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    removedInRelease = Version.V18;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    List<String> tmp = sql.quickSQL(conName,
                                    "select version from sys.registry$ where cid = 'APEX' " +
                                    "and namespace='SERVER';");
    // No matching registry$ row means APEX is absent, so the cursor limit is not checked at all.
    if (tmp.size() == 0)
      return Action.newJavaResult("SUCCESS");

    // Use the pfile value if it exists, otherwise fall back to v$parameter.
    int openCursors;
    String openCursorsStr = engine.getParamFromPFile("open_cursors", PFileScope.DURING_UPGRADE);
    // Quotes are stripped so a pfile entry such as '300' parses as 300. A non-numeric value throws
    // NumberFormatException out of checkCode.
    if (openCursorsStr != null)
      openCursors =  Integer.parseInt(openCursorsStr.replace("'", ""));
    else  {
      // Only the first row is read, and an empty result throws from get(0).
      openCursors = Integer.parseInt(sql.quickSQL(conName,
                                            "select value from sys.v$parameter " +
                                            "where name='open_cursors';").get(0));
    }
    if (openCursors >= Integer.parseInt(engine.val("C_MIN_OPEN_CURSORS")))
      return Action.newJavaResult("SUCCESS");

    // The failure detail is minimum#version#current: a minimum of 150 and a current value of 100
    // give 150#, then the DB_VERSION_4_DOTS value, then #100.
    String result = engine.val("C_MIN_OPEN_CURSORS") + "#" +
             engine.val("DB_VERSION_4_DOTS") + "#" + Integer.toString(openCursors);
    return Action.newJavaResult(result);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
    // With run false nothing is changed, but a fix action is still returned.
    if (run) {
      engine.fixUpPfile("open_cursors", engine.val("C_MIN_OPEN_CURSORS"),
                                     PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
    }
    return Action.newJavaFix();
  }

}
