/*
 * CDB-only precheck that fails when the engine's cached information for the container shows
 * invalid objects. It adds inv_ora_obj_cnt and inv_usr_obj_cnt, and a non-CDB database always
 * passes.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.invalid_objects_t;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith", fixable = false, lastModified = "12/17/20")
public class pre_recompile_in_cdb extends Check {

  public pre_recompile_in_cdb(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V122;
    stage = Stage.PRECHECKS;
    severity = Check.Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // The counts come from engine.getPdbInfo rather than a query here. This line runs before the
    // CDB test, so getPdbInfo must return a value for any conName.
    invalid_objects_t invalidObjectInfo = engine.getPdbInfo(conName).invalidObjectDetails;
    // Example: counts of 2 and 0 in a CDB sum to 2, giving FAILURE, while 0 and 0 give SUCCESS.
    if (uc.isCdb() && (invalidObjectInfo.inv_ora_obj_cnt + invalidObjectInfo.inv_usr_obj_cnt)
        > 0) {
      return Action.newJavaResult("FAILURE");
    }

    return Action.newJavaResult("SUCCESS");
  }
}
