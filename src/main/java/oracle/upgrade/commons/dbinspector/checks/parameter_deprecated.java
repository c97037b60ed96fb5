/*
 * Reports, at info level, every parameter that is set away from its default, marked deprecated but
 * not obsoleted, and still named in the during-upgrade or after-upgrade pfile. checkCode walks the
 * engine's parameter map and looks each candidate up in both pfile scopes through the engine.
 * Matches are serialized into a one-column '#' table, and SUCCESS is returned when nothing
 * matches. The constructor marks the check as not fixable, so it only reports.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = false, lastModified = "01/07/19")
public class parameter_deprecated extends Check {

  /**
   * Constructor. Initializes the check with needed data.
   * 
   * @param engine
   */
  public parameter_deprecated(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    
    introducedInRelease = Version.V122;
    
    stage = Stage.PRECHECKS;
    severity = Check.Severity.INFO;
    serialFixUp = true;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    List<String> deprecatedParams = new ArrayList<String>();
    for (String parameter : engine.getAllParameters().keySet()) {
      Parameter param = engine.getAllParameters().get(parameter);
      // Obsoleted parameters are skipped here; the obsolete check in this package reports and
      // deletes those.
      if (!param.isDefault() && param.isDeprecated() && !param.isObsoleted()) {
        boolean isIncludedInPfile = false;
        // One scope is enough to report the name. A name found in both scopes is still added once,
        // because the two lookups only set the same flag.
        if (engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
          isIncludedInPfile = true;
        }
        if (engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
          isIncludedInPfile = true;
        }
        if (isIncludedInPfile) {
          deprecatedParams.add(param.getName());
        }
      }
    }
    // An empty list, including an empty parameter map, yields the plain SUCCESS result instead of
    // a table.
    if (deprecatedParams.size() == 0) {
      return Action.newJavaResult("SUCCESS");
    } else {
      return Action.newJavaResult(engine.serializeTable(deprecatedParams, "#", "Parameter"));
    }
  }

}
