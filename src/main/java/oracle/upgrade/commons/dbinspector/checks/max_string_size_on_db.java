package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.annotations.CheckSplitSeverity;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

@CheckInfo(contact = "frealvar", fixable = false, lastModified = "09/03/20")
@CheckSplitSeverity(maxSeverity = Check.Severity.ERROR)
public class max_string_size_on_db extends Check {

  public max_string_size_on_db(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.introducedInRelease = Version.V12201;
    this.stage = Stage.PRECHECKS;
    this.severity = engine.getSeverityBasedOnTargetCDB(Severity.ERROR, Severity.WARNING);
    this.runScope = RunScope.AUTOUPGRADE;
  }

  /**
   * Compares the {@code max_string_size} parameter of the source database with the one set in
   * the Target CDB.
   *
   * @param oh OH of PDB or non-CDB
   * @param conName PDB or non-CDB name
   * @return Action of NEW_JAVA_RESULT type
   * @throws java.sql.SQLException When there is an issue when connecting to the database
   */
  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    boolean noStringConversion = uc.getWorkOption().isInPlaceUpgrade() || uc.getSourceVersion()
        .startsWith("11");

    // If >inplace< or source is 11g, do nothing
    if (noStringConversion) {
      return Action.newJavaResult("SUCCESS");
    }

    String maxStringSizeInSource = engine.getParameterValue("max_string_size");

    logger.info("maxStringSizeInSource " + maxStringSizeInSource);

    // If max_string_size parameter is not set in the source
    if (maxStringSizeInSource == null) {
      return Action.newJavaResult("SUCCESS");
    }

    // If there is no connection to the Target CDB
    if (engine.targetCdbUnavailable()) {
      return Action.newJavaResult(
          String.join("#", uc.getSID(), lang.txt("MSSOD_M1", maxStringSizeInSource),
              uc.getTargetCdb(),
              lang.txt("TARGET_CDB_UNAVAILABLE", uc.getTargetCdb(),
                  Severity.ERROR, Severity.WARNING, Severity.ERROR)));
    }

    ExecuteSql sql = ExecuteSql.execFromTargetCDB(logger, uc);

    List<String> maxStringSizeCDBList = sql
        .quickSQL("select VALUE from v$parameter where NAME='max_string_size';");

    if (maxStringSizeCDBList.isEmpty()) {
      return Action.newJavaResult("SUCCESS");
    }

    String maxStringSizeCDB = maxStringSizeCDBList.get(0);

    boolean maxStringSizeAreTheSame = maxStringSizeCDB
        .equalsIgnoreCase(maxStringSizeInSource);

    if (maxStringSizeAreTheSame) {
      logger.info("maxStringSizeCDB " + maxStringSizeCDB);
      return Action.newJavaResult("SUCCESS");
    } else {
      return Action.newJavaResult(String.join("#", uc.getSID(),
          lang.txt("MSSOD_M2", maxStringSizeInSource, uc.getTargetCdb(), maxStringSizeCDB),
          uc.getTargetCdb(), ""));
    }

  }

}
