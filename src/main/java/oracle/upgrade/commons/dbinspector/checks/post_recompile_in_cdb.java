/*
 * CDB-only postcheck that reuses the invalid-object check of post_utlrp, and a non-CDB database
 * always passes. In the postfixups stage, if the post_utlrp fixup already ran for this container,
 * it returns FAILURE directly without running that check.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith", fixable = false, lastModified = "01/07/21")
public class post_recompile_in_cdb extends Check {

  public post_recompile_in_cdb(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V122;
    stage = Stage.POSTCHECKS;
    severity = Check.Severity.INFO;
  }


  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    if (!uc.isCdb()) {
      return Action.newJavaResult("SUCCESS");
    }
    if (getJob().getStage() == Stage.POSTFIXUPS
        && engine.fixupWasRun(getJob(), post_utlrp.class, conName)) {
      return Action.newJavaResult("FAILURE");
    }
    // The post_utlrp result passes through unchanged, including its own rules for stages and the
    // excluded-utlrp setting.
    return new post_utlrp(engine).checkCode(oh, conName);
  }
}
