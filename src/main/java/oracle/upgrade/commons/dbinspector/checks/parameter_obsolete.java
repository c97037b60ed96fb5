/*
 * Raises an error for non-default parameters that are obsoleted and still appear in the
 * during-upgrade or after-upgrade pfile, and deletes them from both scopes on fixup. checkCode
 * collects the names found in either scope into a one-column '#' table, or returns SUCCESS when
 * there are none. fixUpCode, only when run is true, issues a DELETE in both scopes for every
 * non-default obsoleted parameter, whether or not the pfile holds it.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = true, lastModified = "01/07/19")
public class parameter_obsolete extends Check {

  /**
   * Constructor. Initializes the check with needed data.
   * 
   * @param engine
   */
  public parameter_obsolete(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    
    introducedInRelease = Version.V122;
    
    stage = Stage.PRECHECKS;
    severity = Check.Severity.ERROR;
    serialFixUp = true;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {

    List<String> obsoletedParams = new ArrayList<String>();
    for (String parameter : engine.getAllParameters().keySet()) {
      Parameter param = engine.getAllParameters().get(parameter);
      if (!param.isDefault() && param.isObsoleted()) {
        boolean isIncludedInPfile = false;
        // One scope is enough, and a name present in both scopes is still listed once.
        if (engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
          isIncludedInPfile = true;
        }
        if (engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
          isIncludedInPfile = true;
        }
        if (isIncludedInPfile) {
          obsoletedParams.add(param.getName());
        }
      }
    }
    if (obsoletedParams.size() == 0) {
      return Action.newJavaResult("SUCCESS");
    } else {
      return Action.newJavaResult(engine.serializeTable(obsoletedParams, "#", "Parameter"));
    }
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {

    // A dry run returns the fix action without touching either pfile.
    if (run) {
      for (String parameter : engine.getAllParameters().keySet()) {
        Parameter param = engine.getAllParameters().get(parameter);
        if (!param.isDefault() && param.isObsoleted()) {
          // Fixups
          engine.fixUpPfile(param.getName(), "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
          engine.fixUpPfile(param.getName(), "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
        }
      }
    }
    return Action.newJavaFix();
  }

}
