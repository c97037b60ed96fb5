/*
 * Reports non-default EVENT and _TRACE_EVENTS parameters that will still apply during the upgrade.
 * checkCode reads names from v$parameter, keeps each one the engine does not treat as obsoleted
 * and that has a value in the parameter file for the DURING_UPGRADE scope, and returns the kept
 * names comma-separated, or SUCCESS when none qualify. No fix is offered.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "jdoe",
    fixable = false,
    lastModified = "01/07/19")

public class underscore_events extends Check {

  public underscore_events(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.RECOMMEND;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    boolean isCheckPresent = false;
    String query = engine.assemble(
        "SELECT name ",
        "FROM sys.v$parameter ",
        "WHERE UPPER(name) in ('EVENT', '_TRACE_EVENTS') AND",
        "      isdefault='FALSE';");
    List<String> underscore_events_cursor = sql.quickSQL(conName, query);

    String checkResult = "SUCCESS";
    if (underscore_events_cursor.size() > 0) {
      StringBuilder result = new StringBuilder();
      for (String parameter : underscore_events_cursor) {
        if (!engine.parameterIsObsoleted(parameter)
            && engine.getParamFromPFile(parameter, PFileScope.DURING_UPGRADE) != null) {
          isCheckPresent = true;
          result.append(parameter).append(",");
        }
      }
      // The trailing comma is removed only when a name was appended; with two kept names the
      // builder holds "A,B," and the result becomes "A,B".
      if (isCheckPresent) {
        checkResult = result.deleteCharAt(result.length() - 1).toString();
      }
    }
    return Action.newJavaResult(checkResult);
  }
}
