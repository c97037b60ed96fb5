/*
 * Base class for all report writers. It holds the inputs, either per-container check results or
 * fixup results, plus the upgrade config, logger and stage. Subclasses provide generateReport(),
 * which returns the whole report as a string. The default generateReport(String) writes that
 * string to a file. Shared helpers render a Result's table in the subclass's format and order
 * container names for display. Subclasses set the protected format field, and processResult reads
 * it.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.Result;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public abstract class Reporter {
  /**
   * Each constructor fills exactly one of checksList and fixupsResult; the other is null.
   */
  protected final Map<String, List<CheckResult>> checksList;
  protected final Multimap<String, FixupResult> fixupsResult;
  protected final UpgradeConfig uc;
  protected final UpgLogger logger;
  protected final Stage stage;
  protected final SteadyData steadyData;
  /**
   * Defaults to TEXT. A subclass must set its own format in its constructor for processResult to
   * render tables correctly.
   */
  protected ReportFactory.Format format = ReportFactory.Format.TEXT;
  /**
   * Set when generateReport(String) runs and null before that.
   */
  protected File target = null;

  Reporter(Map<String, List<CheckResult>> checksList,
                        SteadyData steadyData, UpgLogger logger, Stage stage) {
    this.fixupsResult = null;
    this.checksList = checksList;
    this.steadyData = steadyData;
    // This constructor allows a null steadyData and then leaves uc null.
    this.uc = (steadyData != null) ? steadyData.getUpgradeConfig() : null;
    this.logger = logger;
    this.stage = stage;
  }

  Reporter(Multimap<String, FixupResult> fixupsResult,
      SteadyData steadyData, UpgLogger logger, Stage stage) {
    this.fixupsResult = fixupsResult;
    this.checksList = null;
    this.steadyData = steadyData;
    // Unlike the checks constructor, this one dereferences steadyData directly, so a null
    // steadyData fails here.
    this.uc = steadyData.getUpgradeConfig();
    this.logger = logger;
    this.stage = stage;
  }

  /**
   * Generate the report for either checks or fixups.
   * @return results report
   */
  public abstract String generateReport();

  /**
   * Generate an individual report with the appropriate filename
   * extension with the check results.
   * @param target the target for the report
   * @throws IOException if there is a problem writing to file
   */
  public void generateReport(String target) throws IOException {
    BufferedWriter bw = null;
    try {
      this.target = new File(target);
      // The file is truncated or created, and the complete report string is built before anything
      // is written.
      bw = new BufferedWriter(new FileWriter(target));
      bw.write(generateReport());
    } finally {
      if (bw != null) {
        bw.close();
      }
    }
  }

  /**
   * Process the Result class' getText() by including
   * any table data (if available).
   * @param result Result class
   * @return string with text and table data.
   */
  protected String processResult(Result result) {
    // The 21 spaces match the value column used by the log and text layouts, so table rows line up
    // under the field value.
    String tab = "                     ";
    // Results without a table return their text unchanged in every format.
    if (!result.hasTable()){
      return result.getText();
    }
    StringBuilder sb = new StringBuilder(result.getText());
    if (format == ReportFactory.Format.HTML) {
      sb.append("<div style=\"overflow-x:auto;\">");
      sb.append("<table class=\"GeneratedTable\"><thead><tr>");
      // The first row of getTable() is treated as the header row.
      List<String> headers = result.getTable().get(0);
      for(String header : headers) {
        sb.append("<th>").append(header).append("</th>");
      }
      sb.append("</tr></thead><tbody>");
      for(List<String> row : result.getTable()) {
        // The skip compares by content, so any data row equal to the header row is left out too.
        if (row.equals(result.getTable().get(0))) { continue; } //skip header row
        sb.append("<tr>");
        for (String item : row) {
          sb.append("<td>").append(item).append("</td>");
        }
        sb.append("</tr>");
      }
      sb.append("</tbody></table></div>");
    } else if (format == ReportFactory.Format.LOG || format == ReportFactory.Format.TEXT) {
      List<String> headers = result.getTable().get(0);
      sb.append("[");
      for(String header : headers) {
        sb.append(header).append("|");
      }
      // Drops the trailing pipe left after the last header.
      sb.replace(sb.length() - 1, sb.length(), "");
      sb.append("]").append(Constants.NEW_LINE);
      for(List<String> row : result.getTable()) {
        if (row.equals(result.getTable().get(0))) { continue; } //skip header row
        sb.append(tab);
        sb.append("|");
        for (String item : row) {
          sb.append(item).append("|");
        }
        // Drops the last item's pipe and adds the closing one, so each row is wrapped in pipes.
        sb.replace(sb.length() - 1, sb.length(), "");
        sb.append("|").append(Constants.NEW_LINE);
      }
    }
    // For XML and CFG formats only the plain text is returned, with no table.
    return sb.toString();
  }

  /**
   * Get a sorted list of container names.
   * @return list of container names sorted (PDB$SEED and CDB$ROOT at the top)
   */
  protected final List<String> getSortedContainerNames() {
    // Get all keys from map, sort them and set PDB$SEED and CDB$ROOT to be displayed at the top
    List<String> containers = new ArrayList<>(checksList.keySet());
    // Natural String order: for example "APP", "CDB$ROOT", "PDB$SEED", "PDB1", because '$' sorts
    // before digits and letters.
    containers.sort(new Comparator<String>() {
      @Override
      public int compare(String o1, String o2) {
        // Compare names to sort
        return o1.compareTo(o2);
      }
    });
    // PDB$SEED moves to the front first, so that CDB$ROOT, moved next, ends up ahead of it.
    if (containers.contains("PDB$SEED")) {
      containers.remove("PDB$SEED");
      containers.add(0, "PDB$SEED");
    }
    if (containers.contains("CDB$ROOT")) {
      containers.remove("CDB$ROOT");
      // Continuing the example, the result is CDB$ROOT, PDB$SEED, APP, PDB1.
      containers.add(0, "CDB$ROOT");
    }

    return containers;
  }
}
