/*
 * Chooses and runs the reporter for one output format and works out where that report is written.
 * A factory is built either from check results, per container, or from fixup results. setFormat,
 * setReportName and setReportBase are then called before generateReport, which creates the
 * matching Reporter subclass and writes to getReportLocation. An XML reporter built from checks is
 * remembered, so a later pre-stage LOG run on the same factory reuses it. getDbName reads the
 * database name back from an existing log.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Create a report in the form of either text, HTML, XML, log or cfg.
 */
public class ReportFactory {
  /**
   * The format picks both the Reporter subclass in generateReport and the file suffix in
   * getReportLocation.
   */
  public enum Format {
    XML, TEXT, HTML, LOG, CFG
  }

  private final Language lang = Language.getInstance();
  /**
   * A copy of the input with forced checks removed. It is used by every format except CFG, which
   * also sees the full list.
   */
  private final Map<String, List<CheckResult>> checksList;
  /**
   * The map passed to the constructor, kept with forced checks included.
   */
  private final Map<String, List<CheckResult>> cfgChecksList;
  private final Multimap<String, FixupResult> fixupsResult;
  /**
   * Stays null until an XML report has been built from checks on this factory.
   */
  private XmlReporter xmlReporter = null;
  private Format format = Format.TEXT;
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  /**
   * Defaults to the lowercased database name. Changing it changes every later report path.
   */
  private String reportName;
  /**
   * Must be set before generateReport. It is joined as it stands with the file separator.
   */
  private String reportBase = null;
  private final Stage stage;
  private final SteadyData steadyData;
  private Reporter reporter;

  /**
   * Main constructor for the reports factory.
   * @param checksList Map for check results
   * @param steadyData data for report evaluation
   * @param logger diagnostic logger
   * @param stage stage for the report
   */
  public ReportFactory(Map<String, List<CheckResult>> checksList, SteadyData steadyData,
      UpgLogger logger, Stage stage) {
    Objects.requireNonNull(checksList);
    Objects.requireNonNull(steadyData);
    this.fixupsResult = null;
    this.cfgChecksList = checksList;
    this.checksList = new HashMap<>();

    // Example: a container with three results, one of them forced, gets a new two-element list in
    // checksList, while cfgChecksList still holds all three.
    for (Map.Entry<String, List<CheckResult>> e : this.cfgChecksList.entrySet()) {
      List<CheckResult> newList = new ArrayList<>();
      e.getValue().stream().filter(cr -> !cr.isForced()).forEach(newList::add);
      this.checksList.put(e.getKey(), newList);
    }

    this.steadyData = steadyData;
    this.uc = this.steadyData.getUpgradeConfig();
    this.logger = logger;
    this.stage = stage;
    // Example: database name "ORCL" gives the base name "orcl".
    this.reportName = uc.getDbName().toLowerCase();
  }

  /**
   * Main constructor for the reports factory.
   * @param fixupsResult Map for fixup results
   * @param steadyData data for report evaluation
   * @param logger diagnostic logger
   * @param stage stage for the report
   */
  public ReportFactory(Multimap<String, FixupResult> fixupsResult, SteadyData steadyData,
      UpgLogger logger, Stage stage) {
    Objects.requireNonNull(fixupsResult);
    Objects.requireNonNull(steadyData);
    // In fixup mode both check maps stay null, so XML is the only format here that is given fixup
    // data.
    this.fixupsResult = fixupsResult;
    this.checksList = null;
    this.cfgChecksList = null;
    this.steadyData = steadyData;
    this.uc = this.steadyData.getUpgradeConfig();
    this.logger = logger;
    this.stage = stage;
    this.reportName = uc.getDbName().toLowerCase();
  }

  /**
   * Generate an individual report with the check results.
   * @throws IOException if there is a problem writing to file
   */
  public void generateReport() throws IOException {
    // Exactly one branch matches any Format value, so reporter is always set before the call
    // below.
    if (format == Format.TEXT) {
      reporter = new TextReporter(checksList, steadyData, logger, stage);
    } else if (format == Format.HTML) {
      reporter = new HtmlReporter(checksList, steadyData, logger, stage);
    } else if (format == Format.XML) {
      if (fixupsResult != null) {
        reporter = new XmlReporter(fixupsResult, steadyData, logger, stage);
      } else {
        // Kept in xmlReporter so that a later LOG request for a pre stage can build from the same
        // instance.
        xmlReporter = new XmlReporter(checksList, steadyData, logger, stage);
        reporter = xmlReporter;
      }
    } else if (format == Format.LOG) {
      // Pre stages use ClassicLogReporter, built from the XML reporter if one was produced
      // earlier. Other stages use LogReporter with its runfix merge.
      if (stage.isPre()) {
        reporter = (xmlReporter != null) ? new ClassicLogReporter(xmlReporter)
            : new ClassicLogReporter(checksList, steadyData, logger, stage);
      } else {
        reporter = new LogReporter(checksList, steadyData, logger, stage);
      }
    } else if (format == Format.CFG) {
      // CFG gets the unfiltered list as well as the filtered one.
      reporter = new CfgReporter(cfgChecksList, checksList, steadyData, logger, stage);
    }
    // The path depends on format, stage, reportName and reportBase at the moment of the call.
    reporter.generateReport(getReportLocation());
  }

  /**
   * Get the dbname value from the log file provided.
   * @param logFile log file
   * @return a string for the dbname value
   */
  public String getDbName(String logFile) {
    // Returns the first bracketed name after a [dbname] tag. It returns null when the file has
    // none or cannot be read.
    String dbname = null;
    FileReader fileReader = null;
    BufferedReader bufReader = null;
    try {
      fileReader = new FileReader(logFile);
      bufReader = new BufferedReader(fileReader);
      String sCurrentLine;
      logger.info(lang.entxt("READING_FILE", logFile));
      Matcher matcher;
      // Example: "[dbname]          [ORCL]" gives "ORCL". Names may contain word characters and $.
      Pattern dbnamePattern = Pattern.compile("\\[dbname]\\s+\\[([\\w_$]+)]");
      while ((sCurrentLine = bufReader.readLine()) != null) {
        matcher = dbnamePattern.matcher(sCurrentLine);
        if (matcher.find()) {
          dbname = matcher.group(1);
          break;
        }
      }
    } catch (IOException e) {
      // Read errors are logged, not thrown, so callers must handle a null result.
      logger.error(lang.entxt("ERROR_READING_FILE", logFile), e,
          lang.txt("ERROR_READING_FILE", logFile));
    } finally {
      try {
        // The BufferedReader is closed first; fileReader is then closed too, even though closing
        // the outer reader already closes it.
        if (bufReader != null) {
          bufReader.close();
        }
        if (fileReader != null) {
          fileReader.close();
        }
      } catch (IOException e) {
        logger
            .error(lang.entxt("ERROR_CLOSING_FILE", logFile), e, lang.txt("ERROR_CLOSING_FILE", logFile));
      }
    }
    return dbname;
  }

  /**
   * Set the format of the report.
   * @param format format to use
   */
  public void setFormat(Format format) {
    this.format = format;
  }

  /**
   * Get the report location.
   * @return a string value for the location
   */
  public String getReportLocation() {
    // Works on a local copy, so repeated calls never keep appending suffixes to the field.
    String reportName = this.reportName;
    if (format == Format.TEXT) {
      reportName += ".txt";
    } else if (format == Format.HTML) {
      // Only PRECHECKS counts as pre here; every other stage gets the post suffix.
      if (stage == Stage.PRECHECKS) {
        reportName += "_preupgrade.html";
      } else {
        reportName += "_postupgrade.html";
      }
    } else if (format == Format.XML) {
      reportName += ".xml";
    } else if (format == Format.LOG) {
      if (stage == Stage.PRECHECKS) {
        reportName += "_preupgrade.log";
      } else {
        reportName += "_postupgrade.log";
      }
    } else if (format == Format.CFG) {
      reportName += "_checklist.cfg";
    }
    // Example: base "out", name "orcl", LOG format and PRECHECKS stage give "out" + separator +
    // "orcl_preupgrade.log".
    return reportBase + File.separator + reportName;
  }

  /**
   * Set the name of the report (without extension).
   * @param reportName name of the report
   */
  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  /**
   * Set the location of the report.
   * @param reportBase location of the report
   */
  public void setReportBase(String reportBase) {
    this.reportBase = reportBase;
  }

}
