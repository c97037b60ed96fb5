/*
 * Flags non-default parameters that have been renamed and carry a map from old values to
 * replacement values. A parameter is flagged when a pfile still holds its old name, or holds its
 * new name with the old value. checkCode and fixUpCode both scan the engine's parameter map, and
 * getNewValue finds the replacement by matching the current value, with quotes removed, against
 * the map keys without regard to case. Report rows read oldName#newName#newValue behind the
 * version report value. The fixup asks the engine to rewrite the name and value in both pfile
 * scopes.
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

@CheckInfo(contact = "jdoe", fixable = true, lastModified = "01/07/19")
public class parameter_new_name_val extends Check {

  /**
   * Constructor. Initializes the check with needed data.
   * 
   * @param engine
   */
  public parameter_new_name_val(ChecksEngine engine) {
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
    // pName , newName, newValue
    List<String> newNameValParams = new ArrayList<String>();
    for (String parameter : engine.getAllParameters().keySet()) {
      Parameter param = engine.getAllParameters().get(parameter);
      if (!param.isDefault() && param.isRenamed() && param.hasNewValues()) {
        boolean isOldParamNameIncludedInPfile = false;
        boolean isOldParamValueIncludedInPfile = false;
        // The old-name test runs only when the rename changes the name; when the name stays the
        // same, only the value test below can flag the parameter.
        if (!param.getName().equalsIgnoreCase(param.getRenamedToName())) {
          // Check if old parameter name is included in pfile
          if (engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
            isOldParamNameIncludedInPfile = true;
          }
          if (engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
            isOldParamNameIncludedInPfile = true;
          }
        }
        String newValue = getNewValue(param);
        if (newValue != null) {
          // Quotes are removed on both sides and the comparison ignores case, so a pfile value
          // 'ABC' matches a current value abc.
          String currentValue = param.getValue().replace("'", "");
          String paramInPfile = engine.getParamFromPFile(param.getRenamedToName(),
              PFileScope.DURING_UPGRADE);
          // Check if the new parameter name is in DURING_UPGRADE pfile with the old value
          if (paramInPfile != null && paramInPfile.replace("'", "").equalsIgnoreCase(currentValue)) {
            isOldParamValueIncludedInPfile = true;
          }
          paramInPfile = engine.getParamFromPFile(param.getRenamedToName(),
              PFileScope.AFTER_UPGRADE);
          if (paramInPfile != null && paramInPfile.replace("'", "").equalsIgnoreCase(currentValue)) {
            isOldParamValueIncludedInPfile = true;
          }
        }
        // Either condition, in either scope, is enough to list the parameter once.
        if (isOldParamNameIncludedInPfile || isOldParamValueIncludedInPfile) {
          newNameValParams.add(param.getName() + "#" + param.getRenamedToName() + "#" + newValue);
        }
      }
    }
    if (newNameValParams.size() == 0) {
      return Action.newJavaResult("SUCCESS");
    } else {
      String result = engine.val("C_ORACLE_VERSION_REPORT") + "#" + engine
          .serializeTable(newNameValParams, "#", "Parameter#Name#New value");
      return Action.newJavaResult(result);
    }
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
    if (run) {
      for (String pName : engine.getAllParameters().keySet()) {
        Parameter param = engine.getAllParameters().get(pName);
        if (!param.isDefault() && param.isRenamed() && param.hasNewValues()) {
          // The fixup does not look at the pfile contents first; every matching parameter is
          // rewritten in both scopes.
          String newValue = getNewValue(param);
          // update in pfile
          engine.updateParamNameAndValueInPFile(param.getName(), param.getRenamedToName(), newValue,
              PFileScope.DURING_UPGRADE);
          engine.updateParamNameAndValueInPFile(param.getName(), param.getRenamedToName(), newValue,
              PFileScope.AFTER_UPGRADE);
        }
      }
    }
    return Action.newJavaFix();
  }

  /**
   * Looks up the new value assigned to the current value of the parameter.
   * 
   * @param param
   * @return newValue
   */
  private String getNewValue(Parameter param) {

    String currentValue = param.getValue().replace("'", "");

    String newValue = null;

    // If more than one key matches without regard to case, the last one visited wins.
    for (String oValue : param.getNewValue().keySet()) {
      if (currentValue.equalsIgnoreCase(oValue)) {
        newValue = param.getNewValue().get(oValue);
      }
    }

    // null means the current value has no entry in the map.
    return newValue;
  }
}
