/*
 * Turns per-container check results into a plain key/value log and writes it to a file, keeping
 * earlier runfix choices. generateReport(String) calls generateReport(), which writes a [dbname]
 * line and then one writeToCheckLog section per container. Each section sorts results into stage
 * and severity buffers, and addCheck fills them. When the target already exists, the new text is
 * first written to a sibling temp file, and any check marked runfix NO in the old file stays NO in
 * the rewritten one. All steps share the checksList map, the UpgradeConfig and the format
 * inherited from Reporter.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class LogReporter extends Reporter {

  /**
   * Supplies the localized texts for the progress and file warnings logged here.
   */
  private final Language lang = Language.getInstance();

  LogReporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData,
                           UpgLogger logger, Stage stage) {
    super(checksList, steadyData, logger, stage);
    // Setting LOG makes the inherited processResult render result tables as pipe-separated text
    // instead of HTML.
    format = ReportFactory.Format.LOG;
  }

  /**
   * Generate a report with the check results. If a check log file already exists, then the function
   * keeps the status runfix = NO for checks that already have it there (by creating a temp
   * file and comparing its contents with the old).
   * @param target target file to write the report to
   * @throws IOException if there is a problem writing to file
   */
  @Override
  public void generateReport(String target) throws IOException {
    File checksLog = new File(target);
    // An existing log may hold runfix NO choices, so it is merged rather than simply overwritten.
    if (checksLog.exists()) {
      // Example: "orcl_postupgrade.log" becomes "orcl_postupgrade.tmp"; the regex only rewrites a
      // trailing ".log".
      String tmpFile = target.replaceAll("\\.log$", ".tmp");
      File tmpChecksLog = new File(tmpFile);
      if (!tmpChecksLog.exists()) {
        // A failed createNewFile is only logged, because sendToFile below opens the path with
        // FileWriter, which creates the file anyway.
        if (!tmpChecksLog.createNewFile()) {
          logger.warn(lang.entxt("CREATE_FILE_ERROR", tmpFile), lang.txt("CREATE_FILE_ERROR", tmpFile));
        }
      }
      // The fresh report goes to the temp file so that the old target is still intact for the
      // comparison below.
      sendToFile(tmpFile, generateReport());

      try {
        // Both files are read line by line so that each tagged line can be scanned on its own.
        List<String> checksLogArray = Utilities.readFileToAry(target);
        List<String> tmpChecksLogArray = Utilities.readFileToAry(tmpFile);

        //compare temp log with the old one
        if (!Utilities.readFile(target).equals(Utilities.readFile(tmpFile))) {
          // Holds "container checkName" keys, e.g. "CDB$ROOT DICTIONARY_STATS", for every check
          // that had runfix NO in the old file.
          List<String> fixupNames = new ArrayList<>();
          StringBuilder sb = new StringBuilder();
          // Both values carry from line to line: each [runfix] line is credited to the last
          // container and check name seen above it.
          String checkName = "";
          String container = "";

          // Check if there is a runfix YES which was set to runfix NO in older log file
          // and still check name is the same then replace with runfix NO.
          Pattern containerPattern =
              Pattern.compile("(?i)\\[\\s*container\\s*]\\s+\\[([\\w_$]+)]\\s*");
          // The (?i) flag allows any case, but the startsWith tests below only accept the
          // lowercase tags written by addCheck. Example: "[checkname]          DICTIONARY_STATS"
          // gives group 1 = "DICTIONARY_STATS".
          Pattern checknamePattern = Pattern.compile("(?i)\\[\\s*checkname\\s*]\\s+([\\w_]+)\\s*");

          for (String entry : checksLogArray) {
            Matcher matcher = containerPattern.matcher(entry);
            // Example: "[container]          [CDB$ROOT]" sets container to "CDB$ROOT"; the $ is
            // allowed by the character class.
            if (entry.startsWith("[container]") && matcher.find()) {
              container = matcher.group(1);
            }

            matcher = checknamePattern.matcher(entry);
            if (entry.startsWith("[checkname]") && matcher.find()) {
              checkName = matcher.group(1);
            }

            // Only a value ending in NO counts; "YES" and "N/A" do not end in NO, so only checks
            // that someone switched off are recorded.
            if (entry.startsWith("[runfix]") && entry.toUpperCase().endsWith("NO")) {
              fixupNames.add(container + " " + checkName);
            }
          }

          // The new report is copied line by line, and only matching runfix lines are changed.
          for (String entry : tmpChecksLogArray) {
            Matcher matcher = containerPattern.matcher(entry);
            if (entry.startsWith("[container]") && matcher.find()) {
              container = matcher.group(1);
            }

            matcher = checknamePattern.matcher(entry);
            if (entry.startsWith("[checkname]") && matcher.find()) {
              checkName = matcher.group(1);
            }

            // A line is changed only when it is a [runfix] line, currently YES, and its container
            // and check pair was NO before. Checks that are new or renamed keep the YES default.
            if (fixupNames.contains(container + " " + checkName) && entry.startsWith("[runfix]")
              && entry.toUpperCase().endsWith("YES")) {
              // Keeps the same column alignment that addCheck uses, so the value starts at the
              // 22nd character.
              entry = "[runfix]             NO";
            }

            sb.append(entry).append(Constants.NEW_LINE);
          }
          // Overwrites the old log with the merged text. When the two files were identical, this
          // step is skipped and the old file stays as it is.
          sendToFile(target, sb.toString());
        }

        // A failed delete is only warned about; the temp file is left on disk.
        if (!tmpChecksLog.delete()) {
          logger.warn(lang.entxt("DELETE_FILE_ERROR", tmpFile));
        }
      } catch (Exception ee) {
        // Any failure while reading or merging falls back to a fresh report, and earlier NO
        // choices are lost in that case.
        sendToFile(target, generateReport());
      }
    } else {
      // No earlier log exists, so there are no choices to keep.
      sendToFile(target, generateReport());
    }

  }

  @Override
  public String generateReport() {
    StringBuilder content = new StringBuilder();
    logger.info(lang.entxt("START"));

    // Writes the header line in the "[dbname]          [NAME]" form that ReportFactory.getDbName
    // parses back.
    content.append("[dbname]          [").append(uc.getDbName()).append("]")
        .append(Constants.NEW_LINE);

    // In a CDB, sections follow getSortedContainerNames, so CDB$ROOT and PDB$SEED come first.
    // Otherwise the SID is the only section key looked up in checksList.
    if (uc.isCdb()) {
      for (String containerName : getSortedContainerNames()) {
        content.append(writeToCheckLog(containerName));
      }
    } else {
      content.append(writeToCheckLog(uc.getSID()));
    }

    logger.info(lang.entxt("END"));
    return content.toString();
  }

  /**
   * Send String to file.
   * @param target target file to write to
   * @param contents contents of the file
   * @throws IOException if there is a problem writing to file
   */
  private void sendToFile(String target, String contents) throws IOException {
    BufferedWriter bw = null;
    try {
      // FileWriter truncates or creates the target; the finally block closes the writer even if
      // writing fails.
      bw = new BufferedWriter(new FileWriter(new File(target)));
      bw.write(contents);
    } finally {
      if (bw != null) {
        bw.close();
      }
    }
  }

  /**
   * Return a list of check results for a given container as a string.
   * @param containerName container name
   * @return a list of check results
   */
  private StringBuilder writeToCheckLog(String containerName) {
    // Each buffer collects one group, and the groups are joined at the end in a fixed order,
    // whatever order the results arrived in.
    StringBuilder content = new StringBuilder();
    StringBuilder errorNoFixupBuffer = new StringBuilder();
    StringBuilder errorPreBuffer = new StringBuilder();
    StringBuilder warningPreBuffer = new StringBuilder();
    StringBuilder recommendPreBuffer = new StringBuilder();
    StringBuilder infoPreBuffer = new StringBuilder();

    StringBuilder errorPostBuffer = new StringBuilder();
    StringBuilder warningPostBuffer = new StringBuilder();
    StringBuilder recommendPostBuffer = new StringBuilder();
    StringBuilder infoPostBuffer = new StringBuilder();

    content.append("==========================================").append(Constants.NEW_LINE);
    content.append("[container]          [").append(containerName)
        .append("]").append(Constants.NEW_LINE);
    content.append("==========================================").append(Constants.NEW_LINE);

    // A container with no entry still gets its header block, just with no checks under it.
    List<CheckResult> checkResults = checksList.get(containerName) != null
        ? checksList.get(containerName) : new ArrayList<>();
    for (CheckResult cr : checkResults) {
      // PRECHECKS results go to the pre buffers; results from every other stage go to the post
      // buffers.
      if (cr.getStage() == Stage.PRECHECKS) {
        if (cr.getSeverity() == Check.Severity.ERROR) {
          if (cr.isFixable()) {
            addCheck(cr, errorPreBuffer);
          } else {
            // Only pre-stage unfixable errors get the *** marker. Post-stage unfixable errors join
            // the same buffer without it.
            addCheck(cr, errorNoFixupBuffer, true);
          }
        } else if (cr.getSeverity() == Check.Severity.WARNING) {
          addCheck(cr, warningPreBuffer);
        } else if (cr.getSeverity() == Check.Severity.RECOMMEND) {
          addCheck(cr, recommendPreBuffer);
        } else if (cr.getSeverity() == Check.Severity.INFO) {
          addCheck(cr, infoPreBuffer);
        }
      } else {
        if (cr.getSeverity() == Check.Severity.ERROR) {
          if (cr.isFixable()) {
            addCheck(cr, errorPostBuffer);
          } else {
            addCheck(cr, errorNoFixupBuffer);
          }
        } else if (cr.getSeverity() == Check.Severity.WARNING) {
          addCheck(cr, warningPostBuffer);
        } else if (cr.getSeverity() == Check.Severity.RECOMMEND) {
          addCheck(cr, recommendPostBuffer);
        } else if (cr.getSeverity() == Check.Severity.INFO) {
          addCheck(cr, infoPostBuffer);
        }
      }
    }

    // The attention banner is printed only when at least one unfixable error exists.
    if (errorNoFixupBuffer.length() != 0) {
      content.append(
          "*** marks issues that require attention due to severity=ERROR and fixup_available=NO")
          .append(Constants.NEW_LINE);
      content.append("----------------------------------------------------")
          .append(Constants.NEW_LINE);
      content.append(errorNoFixupBuffer.toString());
    }
    // Output order is: unfixable errors, then pre-stage error, warning, recommend and info, then
    // post-stage in the same order. Empty buffers add nothing.
    if (errorPreBuffer.length() != 0) {
      content.append(errorPreBuffer.toString());
    }
    if (warningPreBuffer.length() != 0) {
      content.append(warningPreBuffer.toString());
    }
    if (recommendPreBuffer.length() != 0) {
      content.append(recommendPreBuffer.toString());
    }
    if (infoPreBuffer.length() != 0) {
      content.append(infoPreBuffer.toString());
    }
    if (errorPostBuffer.length() != 0) {
      content.append(errorPostBuffer.toString());
    }
    if (warningPostBuffer.length() != 0) {
      content.append(warningPostBuffer.toString());
    }
    if (recommendPostBuffer.length() != 0) {
      content.append(recommendPostBuffer.toString());
    }
    if (infoPostBuffer.length() != 0) {
      content.append(infoPostBuffer.toString());
    }

    return content;
  }

  /**
   * Add an individual check result to the report.
   * @param cr Check result
   * @param content destination for check result
   */
  private void addCheck(CheckResult cr, StringBuilder content) {
    // Normal entries carry no attention marker.
    addCheck(cr, content, false);
  }

  /**
   * Add an individual check result to the report.
   * @param cr Check result
   * @param content destination for check result
   * @param isAttention whether the issue requires attention
   */
  private void addCheck(CheckResult cr, StringBuilder content, boolean isAttention) {
    // <br> is turned into spaces so that each field stays on one line. Tables added by
    // processResult in LOG format still span several lines, indented under the value column.
    String rule = cr.getRule().getText().replaceAll("<br>", " ");
    String brokenRule = processResult(cr.getBrokenRule()).replaceAll("<br>", " ");
    String action = cr.getAction().getText().replaceAll("<br>", " ");

    if (isAttention) {
      // The "***" sits inside the padding, so the check name still starts at the same column as
      // the plain variant.
      content.append("[checkname]    ***   ").append(cr.getCheckName()).append(Constants.NEW_LINE);
    } else {
      content.append("[checkname]          ").append(cr.getCheckName()).append(Constants.NEW_LINE);
    }
    content.append("[stage]              ").append(cr.getStage()).append(Constants.NEW_LINE);

    // Fixable checks default to runfix YES, which the merge in generateReport(String) may flip to
    // NO. Unfixable ones get N/A, which the merge never touches.
    if (cr.isFixable()) {
      content.append("[fixup_available]    YES").append(Constants.NEW_LINE);
      content.append("[runfix]             YES").append(Constants.NEW_LINE);
    } else {
      content.append("[fixup_available]    NO").append(Constants.NEW_LINE);
      content.append("[runfix]             N/A").append(Constants.NEW_LINE);
    }

    content.append("[severity]           ").append(cr.getSeverity()).append(Constants.NEW_LINE);
    content.append("[action]             ").append(action).append(Constants.NEW_LINE);
    content.append("[broken rule]        ").append(brokenRule).append(Constants.NEW_LINE);
    content.append("[rule]               ").append(rule).append(Constants.NEW_LINE);

    // A dashed rule and a blank line close each entry.
    content.append("----------------------------------------------------").append(Constants.NEW_LINE)
        .append(Constants.NEW_LINE);
  }
}
