/*
 * Writes the configuration report for a database in three formats from one target path: a
 * bracket-tagged text file at the target, and XML and JSON files beside it that share its base
 * name. The text form lists checks from cfgChecksList, while the XML and JSON forms list checks
 * from the inherited checksList and add each check's action, rule and broken rule. Each form walks
 * the sorted container names when uc.isCdb() is true, and otherwise writes a single block keyed by
 * uc.getSID(). Only the text form may use the target CDB as its SID header.
 */
package oracle.upgrade.commons.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Generates a CFG report for Database instance(s)
 */
public class CfgReporter extends Reporter {
  private final Language lang = Language.getInstance();
  /**
   * Check results per container name, used only by the text report; a name absent from this map
   * yields a container header with no checks.
   */
  private final Map<String,List<CheckResult>> cfgChecksList;

  /**
   * Keeps the text report's map apart from the one handed to Reporter, and tags this reporter with
   * the CFG format.
   */
  CfgReporter(Map<String,List<CheckResult>> cfgChecksList, Map<String,List<CheckResult>> checksList,
              SteadyData steadyData,UpgLogger logger, Stage stage) {
    super(checksList, steadyData, logger, stage);
    this.cfgChecksList = cfgChecksList;
    this.format = ReportFactory.Format.CFG;
  }

  @Override
  public void generateReport(String target) throws IOException{
    // The base name is everything before the first ".cfg", so "out/db.cfg" gives "out/db" and the
    // sibling files "out/db.xml" and "out/db.json"; a target without ".cfg" makes indexOf return
    // -1, and substring then throws before any file is opened.
    String fileName = target.substring(0,target.indexOf(".cfg"));
    BufferedWriter bw=null;
    BufferedWriter bwXML=null;
    BufferedWriter bwJson=null;
    try{
    // Files are opened and written one after another, so if an earlier write throws, the later
    // files are not created.
    bw = new BufferedWriter(new FileWriter(new File(target)));
    bw.write(generateReport());
    bwXML = new BufferedWriter(new FileWriter(new File(fileName+".xml")));
    bwXML.write(generateXMLCFGReport());
    bwJson = new BufferedWriter(new FileWriter(new File(fileName+".json")));
    bwJson.write(generateJSONCFGReport());
    }finally{
      // Nested finally blocks close each writer even when closing an earlier one throws; writers
      // still null because their step was never reached are skipped.
      try {
        if(bw!=null) {
          bw.close();
        }
      } finally {
        try {
          if(bwXML!=null) {
            bwXML.close();
          }
        } finally {
          if (bwJson != null) {
            bwJson.close();
          }
        }
      }
    }
  }

  /**
   * The ampersand is replaced first; otherwise the "&" inside "&lt;" and the other new entities
   * would be escaped again, turning "<" into "&amp;lt;".
   */
  private static String escapeXml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  @Override
  public String generateReport() {
    StringBuilder content = new StringBuilder();
    logger.info(lang.entxt("START"));
    String SID;
    // When pluginBeforeUpgrade() holds and the stage is post, the header names the target CDB
    // instead of the SID; the XML and JSON headers always use uc.getSID().
    if(uc.getWorkOption().pluginBeforeUpgrade() && stage.isPost()) {
      SID = uc.getTargetCdb();
    } else {
      SID = uc.getSID();
    }
    content.append("[SID]          [").append(SID).append("]").append(Constants.NEW_LINE);
    if(uc.isCdb()){
      for(String containerName : getSortedContainerNames()){
        content.append(writeCheckToCfg(containerName));
      }
    }else{
      // A non-CDB has one block, keyed and labelled by the SID.
      content.append(writeCheckToCfg(uc.getSID()));
    }
    logger.info(lang.entxt("END"));
    return content.toString();
  }

  /**
   * Builds one container block: a header framed by rules, then for each check its name, stage,
   * fixup flags and severity, each check followed by a dashed separator and a blank line.
   */
  private StringBuilder writeCheckToCfg(String containerName) {
    StringBuilder content = new StringBuilder();
    content.append("==========================================").append(Constants.NEW_LINE);
    content.append("[container]          [").append(containerName).append("]").append(Constants.NEW_LINE);
    content.append("==========================================").append(Constants.NEW_LINE);
    List<CheckResult> checkResults = cfgChecksList.get(containerName) != null ? cfgChecksList.get(containerName) : new ArrayList<CheckResult>();
    for (CheckResult cr : checkResults) {
      content.append("[checkname]          ").append(cr.getCheckName()).append(Constants.NEW_LINE);
      content.append("[stage]              ").append(cr.getStage()).append(Constants.NEW_LINE);
      // Fixable checks report YES for both fixup and runfix; otherwise runfix is N/A rather than
      // NO.
      if(cr.isFixable()) {
        content.append("[fixup_available]    YES").append(Constants.NEW_LINE);
        content.append("[runfix]             YES").append(Constants.NEW_LINE);
      }else{
        content.append("[fixup_available]    NO").append(Constants.NEW_LINE);
        content.append("[runfix]             N/A").append(Constants.NEW_LINE);
      }
      content.append("[severity]           ").append(cr.getSeverity()).append(Constants.NEW_LINE);
      content.append("----------------------------------------------------").append(Constants.NEW_LINE).append(Constants.NEW_LINE);
    }
    return content;
  }

  private String generateXMLCFGReport() {
    StringBuilder content = new StringBuilder();
    logger.info(lang.entxt("START"));
    content.append("<SID name=\"").append(uc.getSID()).append("\">").append(Constants.NEW_LINE);

    if(uc.isCdb()){
      for(String containerName : getSortedContainerNames()){
        content.append(writeCheckToXMLCfg(containerName));
      }
    }else{
      content.append(writeCheckToXMLCfg(uc.getSID()));
    }
    content.append("</SID>").append(Constants.NEW_LINE);
    logger.info(lang.entxt("END"));
    return content.toString();
  }

  /**
   * Emits one container element holding a checks list, indented two spaces per nesting level; the
   * action, broken rule and rule texts pass through escapeXml.
   */
  private StringBuilder writeCheckToXMLCfg(String containerName) {
    StringBuilder content = new StringBuilder();
    String indent2 = "  ";
    String indent4 = "    ";
    String indent6 = "      ";
    String indent8 = "        ";
    content.append(indent2).append("<container name=\"").append(containerName).append("\">").append(Constants.NEW_LINE);

    content.append(indent4).append("<checks>").append(Constants.NEW_LINE);
    List<CheckResult> checkResults = checksList.get(containerName) != null ? checksList.get(containerName) : new ArrayList<CheckResult>();
    for (CheckResult cr : checkResults) {
      // Each "<br>" becomes a space before escaping, so line breaks flatten to spaces instead of
      // showing up as "&lt;br&gt;"; the pattern holds no regex metacharacters, so replaceAll
      // matches it literally.
      String rule = cr.getRule().getText().replaceAll("<br>", " ");
      String brokenRule = processResult(cr.getBrokenRule()).replaceAll("<br>", " ");
      String action = cr.getAction().getText().replaceAll("<br>", " ");
      content.append(indent6).append("<check name=\"").append(cr.getCheckName()).append("\">").append(Constants.NEW_LINE);
      content.append(indent8).append("<stage>").append(cr.getStage()).append("</stage>").append(Constants.NEW_LINE);
      if(cr.isFixable()) {
        content.append(indent8).append("<fixup_available>")
            .append("YES")
            .append("</fixup_available>").append(Constants.NEW_LINE);
        content.append(indent8).append("<runfix>")
            .append("YES")
            .append("</runfix>").append(Constants.NEW_LINE);
      }else{
        content.append(indent8).append("<fixup_available>")
            .append("NO")
            .append("</fixup_available>").append(Constants.NEW_LINE);
        content.append(indent8).append("<runfix>")
            .append("N/A")
            .append("</runfix>").append(Constants.NEW_LINE);
      }
      content.append(indent8).append("<severity>").append(cr.getSeverity()).append("</severity>").append(Constants.NEW_LINE);
      content.append(indent8).append("<action>").append(escapeXml(action)).append("</action>").append(Constants.NEW_LINE);
      content.append(indent8).append("<broken_rule>").append(escapeXml(brokenRule)).append("</broken_rule>").append(Constants.NEW_LINE);
      content.append(indent8).append("<rule>").append(escapeXml(rule)).append("</rule>").append(Constants.NEW_LINE);
      content.append(indent6).append("</check>").append(Constants.NEW_LINE);
    }
    content.append(indent4).append("</checks>").append(Constants.NEW_LINE);
    content.append(indent2).append("</container>").append(Constants.NEW_LINE);
    return content;
  }

  /**
   * Builds one object holding the SID and a containers array in the same order as the XML, then
   * serialises it with pretty printing and appends a trailing newline.
   */
  private String generateJSONCFGReport() throws IOException {
    //Create JSON Object.
    JsonObjectBuilder builder = Json.createObjectBuilder();
    builder.add("SID", uc.getSID());
    //Get Containers
    JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
    if(uc.isCdb()){
      for(String containerName : getSortedContainerNames()){
        arrayBuilder.add(getContainerJson(containerName));
      }
    }else{
      arrayBuilder.add(getContainerJson(uc.getSID()));
    }
    builder.add("containers", arrayBuilder.build());
    JsonObject json = builder.build();

    //Create JSON Writer.
    String ret ="";
    Map<String, Boolean> config = new HashMap<String, Boolean>();
    // This key is the JsonGenerator pretty-printing property, which makes the writers from this
    // factory produce indented output.
    config.put("javax.json.stream.JsonGenerator.prettyPrinting", true);
    JsonWriterFactory writerFactory = Json.createWriterFactory(config);

    try (StringWriter sw = new StringWriter();
         JsonWriter writer = writerFactory.createWriter(sw)) {
      writer.writeObject(json);
      ret = sw.toString() + Constants.NEW_LINE;
    }
    return ret;
  }

  /**
   * A container missing from checksList still appears, with an empty checks array.
   */
  private JsonObject getContainerJson(String containerName) {
    JsonObjectBuilder builder = Json.createObjectBuilder();

    builder.add("containername", containerName);

    List<CheckResult> checkResults = checksList.get(containerName) != null ? checksList.get(containerName) : new ArrayList<CheckResult>();
    //Get Checks.
    JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
    for (CheckResult cr : checkResults) {
      arrayBuilder.add(getCheckJson(cr));
    }
    builder.add("checks", arrayBuilder.build());
    return builder.build();
  }

  /**
   * Unlike the XML element, the JSON object carries no stage; severity is written by its enum
   * name, and the text fields are flattened the same way as in the XML.
   */
  private JsonObject getCheckJson(CheckResult cr) {
    String rule = cr.getRule().getText().replaceAll("<br>", " ");
    String brokenRule = processResult(cr.getBrokenRule()).replaceAll("<br>", " ");
    String action = cr.getAction().getText().replaceAll("<br>", " ");
    JsonObjectBuilder builder = Json.createObjectBuilder();
    builder.add("checkname", cr.getCheckName());
    if(cr.isFixable()) {
      builder.add("fixup_available", "YES");
      builder.add("runfix",  "YES");
    }else{
      builder.add("fixup_available", "NO");
      builder.add("runfix",  "N/A");
    }
    builder.add("severity", cr.getSeverity().name());
    builder.add("action", action);
    builder.add("broken_rule", brokenRule);
    builder.add("rule", rule);
    return builder.build();
  }
}
