/*
 * Post-upgrade recommendation check whose PL/SQL block always prints FAILURE. Whether it runs at
 * all is decided only by the fields set in the constructor.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "owner_h", fixable = false , lastModified = "08/08/18")
public class fixed_objects extends Check {

  /**
   * Create an instance of the check class. Set all of the fields required to be able to decide if the check will run or
   * not. Be sure to set the correct status in which the check should run.
   * 
   * @param engine
   *          the instance of the engine that is launching the checks
   */
  public fixed_objects(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    // With no query in the block, these version bounds and the POSTCHECKS stage are the only
    // things that decide when the recommendation is shown.
    maxExcVersion = Version.V12102;
    removedInRelease = Version.V18;
    stage = Stage.POSTCHECKS;
    severity = Severity.RECOMMEND;
  }

  /**
   * Always reports FAILURE so that the recommendation is shown.
   * 
   * @param oh
   *          The Oracle Home that is being checked.
   * @param conName
   *          The Container that is being checked.
   * @return Action
   */
  @Override
  public Action checkCode(String oh, String conName) {

    // The block reads nothing and ignores oh and conName, so every container it runs in gets the
    // same result.
    String checkCode = engine.assemble(
      "BEGIN",
      "  DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "END;",
      "/"
    );

    return Action.newPlSqlAction(checkCode);

  }
}
