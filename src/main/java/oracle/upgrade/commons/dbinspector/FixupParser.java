/*
 * Reads a checks log and builds, per container name, the FxEntry list of checks relevant to the
 * requested stage. parse checks that the file is readable, delegates the line scan, and for post
 * stages whose work option plugs in before upgrade, re-keys each container to its PRECHECKS target
 * name. The scan is a small state machine: tagged lines ([container], [checkname], [stage],
 * [fixup_available], [runfix], [severity]) set the current values, and the first untagged line
 * after a usable runfix and stage emits an entry.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class FixupParser {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final UpgradeConfig uc;

  public FixupParser(UpgLogger logger, UpgradeConfig uc) {
    this.logger = logger;
    this.uc = uc;
  }

  public Map<String, List<FxEntry>> parse(Stage stage, String logFile)
      throws IOException {

    File log = new File(logFile);
    // canRead is also false for a missing file, so both cases raise the same localized
    // IOException.
    if (!log.canRead()) {
      throw new IOException(lang.entxt("FILE_NOT_READABLE", logFile));
    }

    final Map<String, List<FxEntry>> targets = new HashMap<>();
    populateFixupsFromCheckList(logFile, targets, stage);
    // The entries stay the same; only the keys change, e.g. container PDB1 is stored under
    // whatever target name its PRECHECKS options give.
    if (stage.isPost() && uc.getWorkOption().pluginBeforeUpgrade()) {
      logger.info(lang.entxt("FUP_M2", uc.getSID(), uc.getWorkOption().name()));
      final Map<String, List<FxEntry>> finalTargets = new HashMap<>();
      for (Map.Entry<String, List<FxEntry>> e : targets.entrySet()) {
        String newName = uc.getPdbOptions(e.getKey(),
            Stage.PRECHECKS).getTargetName();
        logger.info(lang.entxt("FUP_M1", e.getKey(), newName));
        finalTargets.put(newName, e.getValue());
      }
      return finalTargets;
    } else {
      return targets;
    }
  }

  private void populateFixupsFromCheckList(String logFile,
      Map<String, List<FxEntry>> targets,
      Stage stage) throws IOException {

    // All tags match in any case; container names may hold word characters, $ and -, and runfix
    // values allow a leading ! and slashes so N/A matches.
    Pattern containerPattern = Pattern
        .compile("(?i)\\[\\s*container\\s*]\\s+\\[([\\w_$-]+)]\\s*");
    Pattern checknamePattern = Pattern
        .compile("(?i)\\[\\s*checkname\\s*]\\s+([\\w_]+)\\s*");
    Pattern stagePattern = Pattern
        .compile("(?i)\\[\\s*stage\\s*]\\s+([\\w]+)\\s*");
    Pattern fixupAvailablePattern = Pattern
        .compile("(?i)\\[\\s*fixup_available\\s*]\\s+(\\w+)");
    Pattern runfixPattern = Pattern
        .compile("(?i)\\[\\s*runfix\\s*]\\s+(!?[\\w/]+)");
    Pattern severityPattern = Pattern
        .compile("(?i)\\[\\s*severity\\s*]\\s+([\\w/]+)");

    try (FileReader fileReader = new FileReader(logFile);
        BufferedReader bufReader = new BufferedReader(fileReader)) {
      String sCurrentLine;
      String container = null;
      String checkname = null;
      Stage iStage = null;
      FxRun runFix = null;
      String severity = null;
      boolean fixupAvailable = false;

      // Each line is tried against the tags in a fixed order, and the first match updates state
      // and skips the rest.
      while ((sCurrentLine = bufReader.readLine()) != null) {
        Matcher matcher;
        matcher = containerPattern.matcher(sCurrentLine);
        if (matcher.find()) {
          // A new container header drops the previous container if it gathered no entries; the
          // last container in the file is kept even when empty, and a repeated header replaces its
          // earlier list.
          if (container != null && targets.get(container).size() == 0) {
            targets.remove(container);
          }
          container = matcher.group(1);
          targets.put(container, new ArrayList<>());
          continue;
        }
        matcher = checknamePattern.matcher(sCurrentLine);
        if (matcher.find()) {
          checkname = matcher.group(1);
          continue;
        }
        matcher = stagePattern.matcher(sCurrentLine);
        if (matcher.find()) {
          // The captured word must spell a Stage constant exactly, in its case, or valueOf throws
          // IllegalArgumentException.
          iStage = Stage.valueOf(matcher.group(1));
          // A stage from the other phase sets iStage to null, so that block emits no entry.
          if (stage.isPre() && iStage.isPost()) {
            iStage = null;
          } else if (stage.isPost() && iStage.isPre()) {
            iStage = null;
          }
          continue;
        }
        matcher = fixupAvailablePattern.matcher(sCurrentLine);
        if (matcher.find()) {
          // Only YES, in any case, counts as available; any other word means false.
          fixupAvailable = matcher.group(1).equalsIgnoreCase("YES");
          continue;
        }
        matcher = runfixPattern.matcher(sCurrentLine);
        if (matcher.find()) {
          // Upper-casing maps yes and no to YES and NO, _skip to SKIP and n/a to NOT_AVAILABLE;
          // anything else, such as !YES, falls back to NO.
          final String runFixStr = matcher.group(1).toUpperCase();
          if (runFixStr.equals(FxRun.NO.name())
              || runFixStr.equals(FxRun.YES.name())) {
            runFix = FxRun.valueOf(runFixStr);
          } else if (runFixStr.equals("_" + FxRun.SKIP.name())) {
            runFix = FxRun.SKIP;
          } else if (runFixStr.equals("N/A")) {
            runFix = FxRun.NOT_AVAILABLE;
          } else {
            runFix = FxRun.NO;
          }
          continue;
        }
        matcher = severityPattern.matcher(sCurrentLine);
        if (matcher.find()) {
          severity = matcher.group(1);
          continue;
        }
        // A line matching no tag, such as a blank line, ends a block; it is skipped unless runFix
        // is set to something other than NOT_AVAILABLE and iStage is usable.
        if (runFix == null || runFix == FxRun.NOT_AVAILABLE
            || iStage == null) {
          continue;
        }
        final FxEntry fxEntry = FxEntry.newInstance(checkname, iStage,
            fixupAvailable, runFix, severity);
        // A container header must come before any emitted entry, since the list is looked up by
        // the current container.
        targets.get(container).add(fxEntry);
        // Only these three are reset, so checkname and severity carry over to the next block
        // unless it sets its own.
        fixupAvailable = false;
        runFix = null;
        iStage = null;
      }
    }
  }

}
