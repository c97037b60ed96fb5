/*
 * Decides whether the database's time zone version is newer than the target release's content
 * version. When it is, it checks whether the matching zone info files already sit under the target
 * home's oracore/zoneinfo, and the fixup copies them there from the source home. Both paths first
 * call initFilesList, which fills two parallel seven-entry path lists from the same version
 * string, so index i in one list names the same file in the other. The fixup rebuilds the lists
 * itself and does not rely on checkCode having run before it.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "bymotta", fixable = true, lastModified = "02/12/19")
public class new_time_zones_exist extends Check {

  private final Language lang = Language.getInstance();

  private List<String> sourceZoneInfoFileList;
  private List<String> targetZoneInfoFileList;
  private String targetZoneInfoDir;

  public new_time_zones_exist(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
    this.mode = ExecutionMode.SHARED;
  }

  /**
   * Checks whether the database time zone version is newer than the one shipped with the target
   * release and, if so, whether the matching zone info files are already present in the target
   * {@code $ORACLE_HOME/oracore/zoneinfo/}.
   */
  @Override
  public Action checkCode(String oh, String conName) throws UpgException {

    // Integer.parseInt throws NumberFormatException if the returned version is not a plain
    // integer. Example: a database version of 35 against a content version of 32 goes on to the
    // file test, while 32 against 32 returns SUCCESS at once.
    int DB_TZ_VERSION = Integer.parseInt(Utilities.getTimeZone(logger, sql, conName));
    int C_LTZ_CONTENT_VER = Integer.parseInt(engine.val("C_LTZ_CONTENT_VER"));

    // The target release already ships the database time zone version
    if (DB_TZ_VERSION <= C_LTZ_CONTENT_VER) {
      return Action.newJavaResult("SUCCESS");
    } else {
      initFilesList(conName);
      if (properTimezoneFilesWereCopiedAlready()) {
        return Action.newJavaResult("SUCCESS");
      } else {
        // The failure text is four "#"-separated fields: DB_VERSION_4_DOTS, the database zone
        // version, C_ORACLE_VERSION_REPORT and the target content version.
        return Action.newJavaResult(String.join("#",
            engine.val("DB_VERSION_4_DOTS"), String.valueOf(DB_TZ_VERSION),
            engine.val("C_ORACLE_VERSION_REPORT"), String.valueOf(C_LTZ_CONTENT_VER)));
      }
    }
  }

  /**
   * Returns false at the first target path that is absent. With NOFOLLOW_LINKS, a symbolic link
   * counts as present even when the file it points to does not exist.
   */
  private boolean properTimezoneFilesWereCopiedAlready() {
    for (String expectedFile : targetZoneInfoFileList) {
      if (!Files.exists(Paths.get(expectedFile), LinkOption.NOFOLLOW_LINKS)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
    if (!run) {
      return Action.newJavaFix();
    }

    // Identical homes would make every copy overwrite a file with itself, so this case only logs a
    // warning and touches no file.
    if (uc.getSourceHome().equals(uc.getTargetHome())) {
      logger.warn(lang.entxt("NEW_TZ_FAIL"),
          lang.txt("NEW_TZ_FAIL"));
      return Action.newJavaFix();
    }

    initFilesList(conName);

    for (int i = 0; i < sourceZoneInfoFileList.size(); i++) {
      logger.info(lang.entxt("NEW_TIME_ZONES_EXIST_CHECK",
          sourceZoneInfoFileList.get(i),
          targetZoneInfoFileList.get(i)),
          lang.txt("NEW_TIME_ZONES_EXIST_CHECK",
              sourceZoneInfoFileList.get(i),
              targetZoneInfoFileList.get(i)));

      // REPLACE_EXISTING overwrites files already in the target. Files.copy does not create
      // missing big or little subdirectories, so it throws in that case, and files copied on
      // earlier passes stay in place.
      Files.copy(
          Paths.get(sourceZoneInfoFileList.get(i)),
          Paths.get(targetZoneInfoFileList.get(i)),
          StandardCopyOption.REPLACE_EXISTING
      );
    }

    return Action.newJavaFix();
  }

  /**
   * Rebuilds the paths on every call from the current source and target homes and the time zone
   * version re-read for conName. Example: version 32 gives readme.txt, timezlrg_32.dat and
   * timezone_32.dat in zoneinfo, plus the two .dat files in each of big and little.
   */
  private void initFilesList(String conName) throws UpgException {
    String sourceDir = engine.getUpgradeConfig().getSourceHome() + Constants.FILE_SEP
        + "oracore" + Constants.FILE_SEP + "zoneinfo";

    targetZoneInfoDir = engine.getUpgradeConfig().getTargetHome() + Constants.FILE_SEP
        + "oracore" + Constants.FILE_SEP + "zoneinfo";

    String version = Utilities.getTimeZone(logger, sql, conName);

    sourceZoneInfoFileList = Arrays.asList(
        // root directory:
        sourceDir + Constants.FILE_SEP
            + "readme.txt",
        sourceDir + Constants.FILE_SEP
            + "timezlrg_" + version + ".dat",
        sourceDir + Constants.FILE_SEP
            + "timezone_" + version + ".dat",
        // big directory:
        sourceDir + Constants.FILE_SEP
            + "big" + Constants.FILE_SEP
            + "timezlrg_" + version + ".dat",
        sourceDir + Constants.FILE_SEP
            + "big" + Constants.FILE_SEP
            + "timezone_" + version + ".dat",
        // little directory:
        sourceDir + Constants.FILE_SEP
            + "little" + Constants.FILE_SEP
            + "timezlrg_" + version + ".dat",
        sourceDir + Constants.FILE_SEP
            + "little" + Constants.FILE_SEP
            + "timezone_" + version + ".dat"
    );

    targetZoneInfoFileList = Arrays.asList(
        // root directory:
        targetZoneInfoDir + Constants.FILE_SEP
            + "readme.txt",
        targetZoneInfoDir + Constants.FILE_SEP
            + "timezlrg_" + version + ".dat",
        targetZoneInfoDir + Constants.FILE_SEP
            + "timezone_" + version + ".dat",
        // big directory:
        targetZoneInfoDir + Constants.FILE_SEP
            + "big" + Constants.FILE_SEP
            + "timezlrg_" + version + ".dat",
        targetZoneInfoDir + Constants.FILE_SEP
            + "big" + Constants.FILE_SEP
            + "timezone_" + version + ".dat",
        // little directory:
        targetZoneInfoDir + Constants.FILE_SEP
            + "little" + Constants.FILE_SEP
            + "timezlrg_" + version + ".dat",
        targetZoneInfoDir + Constants.FILE_SEP
            + "little" + Constants.FILE_SEP
            + "timezone_" + version + ".dat"
    );
  }

}
