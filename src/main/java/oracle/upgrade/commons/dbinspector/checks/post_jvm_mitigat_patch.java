/*
 * Postcheck paired with the jvm_mitigation_patch check. In a pre stage it reuses that check's
 * result. After upgrade it warns only when the jvm_mitigation_patch fixup ran and the SYS trigger
 * DBMS_JAVA_DEV_TRG is not enabled. Every result is either SUCCESS or the engine text under
 * C_ORACLE_VERSION_REPORT, and fixupWasRun links both paths to the fixup history of
 * jvm_mitigation_patch. Its own fixup calls DBMS_JAVA_DEV.DISABLE, after first loading
 * dbmsjdev.sql from the target home for targets below 21 when that file exists.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = true, lastModified = "02/25/21")
public class post_jvm_mitigat_patch extends Check {

  public post_jvm_mitigat_patch(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.POSTCHECKS;
    severity = Check.Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException, IOException {
    if (engine.getStage().isPre()) {
      Action jvmStatus = new jvm_mitigation_patch(engine).checkCode(oh, conName);
      // The result is read below as a Java result code, so any other action type breaks that
      // assumption and aborts with the type's name.
      if (jvmStatus.getType() != Action.Type.JAVA) {
        throw new IllegalStateException(jvmStatus.getType().name());
      }
      if (!jvmStatus.getCode().equals("SUCCESS")) {
        //it make sure this check doesnt go to failure even if the preupgrade check fails
        return Action.newJavaResult(engine.val("C_ORACLE_VERSION_REPORT"));
      } else {
        //if the status is change to success it mean the fixups was run then we change it to warning
        //otherwise it was actually success from the beginning
        return fixupWasRun(conName) ? Action.newJavaResult(engine.val("C_ORACLE_VERSION_REPORT"))
            : Action.newJavaResult("SUCCESS");
      }

    } else {
      //this is a post upgrade check
      if (!engine.hasComponent(conName, Component.CompId.JAVAVM)) {
        return Action.newJavaResult("SUCCESS");
      }
      //only check this after running the pre fixups
      boolean preFixupWasRun;
      // In a CDB the history lookup uses the name of the container that uc.getContainer returns
      // for conName. An empty result throws IllegalStateException instead of checking under
      // conName.
      if (uc.isCdb()) {
        String preFixupsConName = uc.getContainer(conName)
            .orElseThrow(IllegalStateException::new).getName();
        preFixupWasRun = fixupWasRun(preFixupsConName);
      } else {
        preFixupWasRun = fixupWasRun(conName);
      }
      if (!preFixupWasRun) {
        return Action.newJavaResult("SUCCESS");
      }

      
      String jvmTriggerQuery = String.join(" ",
              "select COUNT(1)",
              "from sys.dba_triggers",
              "where trigger_name='DBMS_JAVA_DEV_TRG' and",
              "      owner='SYS' and",
              "      status='ENABLED';");

      String jvmTriggerResult = sql.simpleQuery(conName, jvmTriggerQuery);
      // COUNT(1) yields zero or more. A null result and a zero both fall through to the warning,
      // so only a positive count passes.
      if (jvmTriggerResult != null && Integer.parseInt(jvmTriggerResult) != 0) {
        return Action.newJavaResult("SUCCESS");
      } else {
        // trigger not enabled: report a warning
        return Action.newJavaResult(engine.val("C_ORACLE_VERSION_REPORT"));
      }

    }
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
    if (!run) {
      return Action.newJavaFix();
    }
    // A negative cmpVersions result means the target is older than 21, and only then is the script
    // loaded, and only if it exists under rdbms/admin of the target home.
    if (Utilities.cmpVersions(uc.getTargetVersion(), Version.V21) < 0) {
      Path dbmsJdev = Paths.get(uc.getTargetHome(), "rdbms", "admin", "dbmsjdev.sql");
      if (Files.exists(dbmsJdev)) {
        sql.quickSQL(conName, "@?/rdbms/admin/dbmsjdev.sql");
      }
    }
    // This call runs for every target version, whether or not dbmsjdev.sql was loaded.
    sql.quickSQL(conName, "exec SYS.DBMS_JAVA_DEV.DISABLE;");
    return Action.newJavaFix();
  }


  /**
   * Asks CheckUtils whether the jvm_mitigation_patch fixup succeeded for conName in an earlier job
   * or the current one. Both stages of checkCode rely on this answer.
   */
  private boolean fixupWasRun(String conName) {
    return CheckUtils.fixupSuccessfulInPreviousJobOrThisOne(getJob(),
        uc, logger, jvm_mitigation_patch.class, conName);
  }
}
