package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 *
 * Standard Edition
 */

@CheckInfo(contact = "asmith", // author
        fixable = false, // fixable true or false
        lastModified = "05/21/18")
public class standard_edition extends Check {

  /**
   * Called by the engine.
   *
   * @param engine
   */
  public standard_edition(final ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;    // Not PDB compatible
    fixable = false;  // Check has no fixup
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
    runScope = RunScope.AUTOUPGRADE;
  }

  @Override
  public Action checkCode(final String OH, final String CON_NAME) {

    if (engine.val("DB_IS_SE").equalsIgnoreCase("TRUE")) {
      // found Standard EDITION
      return Action.newJavaResult("FAILURE");
    }
    return Action.newJavaResult("SUCCESS");
  }

}
