/*
 * Turns the XML preupgrade report into the classic plain-text log. Each constructor loads the XML
 * into an in-memory stream: it is read from an existing report file or generated on the spot.
 * generateReport parses that stream with DOM and walks each RDBMSUP node's children in document
 * order, appending one text section per known child kind. If anything throws, it returns
 * LogReporter's output instead. Checks are sorted and emitted in stage and severity blocks, and
 * each check goes through message-template substitution, word wrapping and fixed-width column
 * layout. A shared counter numbers the check entries and is reset at the start of every checks
 * section.
 */
package oracle.upgrade.commons.reports;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.dbinspector.tools.invalid_objects_t;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Renders the XML preupgrade report as the classic plain-text log.
 */
public class ClassicLogReporter extends Reporter {

    private final Language lang = Language.getInstance();
    /**
     * Whole XML report held in memory; xml_to_text parses it directly.
     */
    private final InputStream xmlContent;

    private final String crlf = Constants.NEW_LINE;

    private final String C_MSG_NA_B4_121 = this.lang.txt("CLR_C_MSG_NA_B4_121");
    /**
     * Build banner for the report header, assigned in every constructor.
     */
    private final String C_BUILD;
    
    //used for numbering outputs on before and after upgrade failures
    private int preupgradecheck_failure_count = 0;

    /**
     * Shares the XmlReporter's checks, steady data, logger and stage so that the LogReporter
     * fallback sees the same input.
     */
    public ClassicLogReporter(XmlReporter reporter) {
        super(reporter.checksList, reporter.steadyData, reporter.logger, reporter.stage);
        File xmlFile = reporter.target;
        // An existing target file is taken as the already-written XML report; otherwise the XML is
        // generated now and never touches disk.
        if (xmlFile.exists()) {
            this.xmlContent = getXmlContent(xmlFile);
        } else {
            this.xmlContent = new ByteArrayInputStream(reporter.generateReport().getBytes());
        }
        // Version and hash come from the build map under the keys "build.version" and
        // "build.hash"; a missing key is printed as "null" by String.format.
        Map<String, String> buildInfo = Settings.getInstance().getBuild();
        this.C_BUILD = String.format("AutoUpgrade %s (#%s)", buildInfo.get("build.version"), buildInfo.get("build.hash"));
    }

    public ClassicLogReporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger, Stage stage) {
        // Builds the XML in memory through a fresh XmlReporter, because its target file normally
        // does not exist yet.
        this(new XmlReporter(checksList, steadyData, logger, stage));
    }
    
    /**
     * Renders a standalone XML file with an empty checks map and no steady data, so the build
     * banner reads N/A for both fields.
     */
    private ClassicLogReporter(UpgLogger logger, Stage stage, File xmlFile) {
        super(Collections.emptyMap(), null, logger, stage);
        this.xmlContent = getXmlContent(xmlFile);
        this.C_BUILD = String.format("AutoUpgrade %s (#%s)", "N/A", "N/A");
    }
    
    private InputStream getXmlContent(File xmlFile) {
        try {
            // Reads the entire file at once; an IOException becomes an IllegalStateException that
            // carries only the original message.
            return new ByteArrayInputStream(Files.readAllBytes(xmlFile.toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public String generateReport() {
        try {
            // Any exception raised while parsing or formatting, including a missing InitParams, a
            // bad Tableout tag or a failed substr, ends up here.
            return xml_to_text();
        } catch (Exception ex) {
            logger.warn(lang.entxt("CLR_FAILED"), ex);
            // The fallback reporter builds its text from the checks list and steady data rather
            // than from the XML.
            LogReporter logReporter = new LogReporter(this.checksList, this.steadyData, this.logger, this.stage);
            return logReporter.generateReport();
        }
    }

    private String xml_to_text() throws Exception {

        logger.info(lang.entxt("START"));

        StringBuilder log_content = new StringBuilder("");

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

        Document document = documentBuilder.parse(this.xmlContent);

        // Relies on the report element being the document's first child, so anything placed before
        // it in the XML would be taken as the root instead.
        Node upg_report_node = document.getFirstChild();

        // A report can hold several RDBMSUP nodes, and each one adds its own header, database,
        // component and check sections in turn.
        List<Node> rdbmsup_nodes = XmlUtilities.getChildNodesWithName(upg_report_node, "RDBMSUP");

        for (Node rdbmsup_node : rdbmsup_nodes) {

            logger.info(lang.entxt("CLR_NODE", rdbmsup_node.getNodeName()));
            rdbmsup_t rdbmsup = Parse.parse_rdbmsup_xml(rdbmsup_node);
            log_content.append(rdbmsup_t_to_text(rdbmsup));
            NodeList rdbmsup_child_node_list = rdbmsup_node.getChildNodes();
            
            // Declared outside the child loop so that a later PreUpgradeChecks sibling can use it;
            // it must appear earlier in the same RDBMSUP, or requireNonNull throws and
            // generateReport falls back.
            initparams_t initparams = null; 
            // Filled by the Database child and read by Components, so Database has to come first
            // within each RDBMSUP.
            database_t db = null;
            for (int rcn = 0; rcn < rdbmsup_child_node_list.getLength(); rcn++) {

                Node current_node = rdbmsup_child_node_list.item(rcn);
                String node_name = current_node.getNodeName();
                logger.info(lang.entxt("CLR_NODE", node_name));
                
                switch(node_name) {
                    
                    case "Database":
                        db = Parse.parse_database_xml(current_node);
                        log_content.append(database_t_to_text(db));
                        break;
                        
                    case "Components":
                        List<component_t> comps = Parse.parse_components_xml(current_node);
                        log_content.append(components_t_to_text(comps, db));
                        break;
                        
                    case "SystemResource":
                        systemresource_t sysres = Parse.parse_systemresource_xml(current_node);
                        log_content.append(systemresource_t_to_text(sysres));
                        break;
                        
                    case "InitParams":
                        initparams = Parse.parse_initparams_xml(current_node);
                        log_content.append(initparams_t_to_text(initparams));
                        break;
                        
                    case "PreUpgradeChecks":
                        List<preupgradecheck_t> checks = Parse.parse_preupgradechecks_xml(current_node);
                        log_content.append(preupgradechecks_t_to_text(checks, Objects.requireNonNull(initparams)));
                        break;

                    // Whitespace between elements shows up as "#text" nodes; these, and any other
                    // unknown child names, produce no output.
                    case "#text":
                        break;
                        
                }

            }
            
        }
        
        debug(log_content.toString());
        logger.info(lang.entxt("END"));
        return log_content.toString();
                
    }

    private String rdbmsup_t_to_text(rdbmsup_t o_rdbmsup_t) {
        
        logger.info(lang.entxt("START"));
        debug(o_rdbmsup_t.toString());
                
        // The timestamp is taken when the text is rendered, not when the XML was written.
        String utc_date = Utilities.getUtcDate();
                
        // Opens each RDBMSUP block with the build banner, the target version and the start of the
        // database-status section.
        String log_content =  "Report generated by " + C_BUILD + " on " + utc_date + this.crlf + this.crlf +
                              "Upgrade-To version: " + o_rdbmsup_t.version + this.crlf + this.crlf +
                              "=======================================" + this.crlf +
                              "Status of the database prior to upgrade" + this.crlf +
                              "=======================================" + this.crlf;
        
        debug(log_content);
        logger.info(lang.entxt("END"));

        return log_content;
        
    }
    
    private String database_t_to_text(database_t my_database) {

        logger.info(lang.entxt("START"));
        debug(my_database.toString());

        // A dotted version string that cmpVersions compares over 4 components.
        String db_version_4_dots = my_database.version;
        
        String containerNameString, containerIdString;
        if (Utilities.cmpVersions(db_version_4_dots, Version.V12101, 4) == -1) {
            // DB version is before 12.1.0.1
            // This is a "not applicable" case
            containerNameString = this.C_MSG_NA_B4_121;
            containerIdString = this.C_MSG_NA_B4_121;
        } else {
            // Containers exist from 12.1.0.1 on
            containerNameString = my_database.containerName;
            containerIdString = String.valueOf(my_database.containerId);
        }
        
        // The patch level comes from steady data keyed by container name, even for pre-12.1
        // databases; steadyData must be non-null here.
        String db_patch_level = steadyData.getPdbInfo( my_database.containerName ).dbPatchLevel;
        
        String db_edition = my_database.edition_val;
        
        // Labels are right-aligned so that every value starts in the same column.
        String log_content = "      Database Name:  " + my_database.name + this.crlf + 
                             "     Container Name:  "+containerNameString+ this.crlf +
                             "       Container ID:  "+containerIdString+ this.crlf +
                             "            Version:  " + my_database.version + this.crlf +
                             "     DB Patch Level:  "+ db_patch_level + this.crlf +
                             "         Compatible:  " + my_database.compatibility + this.crlf +
                             "          Blocksize:  " + my_database.blocksize + this.crlf +
                             "           Platform:  " + my_database.platform + this.crlf +
                             "      Timezone File:  " + my_database.timezoneVer + this.crlf + //Time Zone file Version
                             "  Database log mode:  " + my_database.log_mode + this.crlf +
                             "           Readonly:  " + my_database.readonly + this.crlf +
                             "            Edition:  " + db_edition  + this.crlf + this.crlf;     

        logger.info(lang.entxt("END"));
        debug(log_content);
        return log_content;

    }
        
    /**
     * Returns the message template for an id from the preupgrade_messages bundle; an unknown id
     * gives "TEXT_NOT_FOUND_" plus the id, so the report still renders.
     */
    private String properties(String message_id) {

        // The list holds only one bundle, and the loop returns the first bundle that contains the
        // key.
        List<ResourceBundle> checksText = Collections.singletonList(ResourceBundle.getBundle("resources.preupgrade.config.preupgrade_messages"));

        debug( "Looking for [" + message_id + "]");

        for (ResourceBundle rb: checksText) {
            if (rb.containsKey(message_id)) {
                String msg = rb.getString(message_id);
                debug("Loading message : [" + message_id + "][" + msg + "]");
                return msg;
            }
        }
        
        String msg = "TEXT_NOT_FOUND_" + message_id;
        debug("Loading message : [" + message_id + "][" + msg + "]");
        
        return msg;

    }
    
    /**
     * Returns the trimmed 1-based field of src; a field number past the end returns the delimiter
     * itself, which callers treat as the end marker. For example, "10,20" with field 3 returns
     * ",". Field numbers below 1 throw.
     */
    private String element(String src, char delimiter, int element_number) {
        
        debug(String.format("[%s][%s][%s]", src, delimiter, element_number));
        // split treats the delimiter as a regex and drops trailing empty fields, so "10,20,"
        // counts as two fields.
        String[] split = src.split(String.valueOf(delimiter));
        String elem;
        if (element_number > split.length) {
            // Return the delimiter character
            elem = String.valueOf(delimiter);
        } else {
            elem = split[element_number-1].trim();
        }
        
        debug(String.format("Returning element [{%s}] -> [{%s}]", element_number,elem));
        return elem;
        
    }

    /**
     * Regex-escaped braces, because the placeholders are matched with replaceAll.
     */
    private final String C_SUBSTITUTION_DELIMITER_OPEN = "\\{";
    private final String C_SUBSTITUTION_DELIMITER_CLOSE = "\\}";    
    
    /**
     * For example, 3 becomes the pattern \{3\}, which matches the literal "{3}" in a message
     * template.
     */
    private String make_msg_param(int param_number) {
        return this.C_SUBSTITUTION_DELIMITER_OPEN+param_number+this.C_SUBSTITUTION_DELIMITER_CLOSE;
    }
    
    /**
     * Fills a message template's {n} placeholders from the message values. When the template has a
     * <Tableout startParam=S columns=w1,w2,...> tag, only the first S-1 values go into
     * placeholders and the rest are laid out as table rows in place of the tag. <br> markers
     * become line breaks.
     */
    private String message_t_to_text(message_t message) {

        logger.info(lang.entxt("START"));
        debug("Processing [" + message.id + "]");
        debug(message.toString());

        List<Integer> column_size_array = new ArrayList<>();

        // The template text; a missing id yields the TEXT_NOT_FOUND marker with no placeholders,
        // so replacements change nothing.
        String result = properties(message.id);
        int tableout_index = result.indexOf("<Tableout");
        
        int standard_replacement_count;
        if (tableout_index >= 0) {
            // Found Tableout tag within results

            //start_param
            int start_index = result.indexOf("startParam=", tableout_index);
            int columns_index = result.indexOf("columns=", start_index);
            int end_columns_index = result.indexOf(">", columns_index);

            debug(String.format("[%s][%s][%s][%s]", tableout_index,  start_index, columns_index, end_columns_index));
            
            int starting_parameter_number;
            if (start_index == 0 || columns_index == 0 || end_columns_index == 0) {
                throw new IllegalStateException("Invalid <Tableout> tag in preupgrade_messages.properties processing "+message.id);
            } else {
                // The start number is the text between "startParam=" (11 characters) and
                // "columns=". For example, "<Tableout startParam=3 columns=2,20,2,10>" gives 3, so
                // 2 values fill placeholders and the columns text is "2,20,2,10".
                starting_parameter_number = Integer.parseInt(substr(result,start_index+11,columns_index-start_index-11).trim());
                // Convert 1-relative to 0-relative
                standard_replacement_count = starting_parameter_number-1;
                String columns_string = substr(result,columns_index+8,end_columns_index-columns_index-8);
                
                int total_columns = 0;
                
                String column_width_string = element(columns_string,',',total_columns+1);
                
                debug(String.format("[%s][%s][%s]", starting_parameter_number, standard_replacement_count, columns_string));
                // Collects every column width until element signals the end; "2,20,2,10" yields
                // [2,20,2,10].
                while ( ! column_width_string.equals(",") ) {
                    int column_width = Integer.parseInt(column_width_string.trim());
                    debug(String.format("[%s][%s]", column_width, column_width_string));
                    total_columns++;
                    column_size_array.add(column_width);
                    column_width_string = element(columns_string,',',total_columns+1);
                }
                
                debug("column_size_array:"+column_size_array.toString());

            }
                
            
        } else {
            
            //no tableout
            standard_replacement_count = message.messagevalues.size();

        }

        debug("standard_replacement_count:"+standard_replacement_count);

        // Values are taken in list order, but each one replaces the placeholder named by its own
        // position rather than by its list index.
        for (int replacement=0; replacement<standard_replacement_count; replacement++) {
            
            messagevalue_t this_messagevalue = message.messagevalues.get(replacement);
            // quoteReplacement keeps $ and backslashes in values literal; every occurrence of the
            // placeholder is replaced.
            result = result.replaceAll(make_msg_param(this_messagevalue.position), Matcher.quoteReplacement(this_messagevalue.value));
            debug("After replacement #"+replacement+this.crlf+"["+result+"]");

        }
            
        if (tableout_index >= 0) {
        
            // Replace the <Tableout ...> tag with the remaining values laid out as table rows
            
            tableout_index = result.indexOf("<Tableout");
            int start_index = result.indexOf("startParam=", tableout_index);
            int columns_index = result.indexOf("columns=", start_index);
            int end_columns_index = result.indexOf(">", columns_index);

            debug(String.format("[%s][%s][%s][%s]", tableout_index,  start_index, columns_index, end_columns_index));
            // Text after the tag's closing '>' is kept and appended after the table rows.
            String tableout_suffix = substr(result,end_columns_index+1);
            debug("tableout_suffix: ["+tableout_suffix+"]");
            result = substr(result,0,tableout_index);
            debug("After Tableout replacement"+this.crlf+"["+result+"]");
            
            // Widths come in pairs of spacer column and value column, so [2,20,2,10] gives 2 value
            // columns per row; the columns list needs at least two widths, or the division below
            // throws.
            int real_cols_per_row = column_size_array.size() / 2;
            // With 6 values and 2 substituted, the 4 leftover values make (6-2)/2 = 2 rows.
            int rows = (message.messagevalues.size()-standard_replacement_count) / real_cols_per_row;
            
            // Integer division drops a partial row, so a value count that does not fill whole rows
            // is rejected here.
            if (standard_replacement_count + (rows* real_cols_per_row) != message.messagevalues.size())
                throw new IllegalStateException("called message_t_to_text() for message "+message.id+" with invalid parameter count."+
                                                                                                                      crlf+" processing <Tableout "+
                                                crlf+
                                                                                                                      " messagevalues.count="+message.messagevalues.size()+
                                                crlf+
                                                                                                                      " expecting "+(standard_replacement_count + (rows* real_cols_per_row))+
                                                crlf+
                                                                                                                      " standard_replacement_count="+standard_replacement_count+
                                                crlf+
                                                                                                                      " rows="+rows+
                                                crlf+
                                                                                                                      " real_cols_per_row="+real_cols_per_row);

            for (int row=0; row<rows; row++) {
            
                List<String> column_format_array = new ArrayList<>();
                for (int col=0; col<real_cols_per_row; col++) {
                    // A single blank goes in each spacer column, so a narrow spacer width
                    // separates the value columns.
                    column_format_array.add(" ");
                    column_format_array.add(message.messagevalues.get(standard_replacement_count + (row * real_cols_per_row) + col).value);
                }
                
                if (row > 0)
                    result += this.crlf; // line break between rows
                
                // A cell wider than its column wraps into continuation lines inside column_format.
                result += column_format(  column_size_array, column_format_array);
                
            }
            
            result += tableout_suffix;
            
        }

        // Done last so that <br> inside substituted values and table cells becomes a line break
        // too.
        result = result.replaceAll("<br>",this.crlf);
        
        debug(result);
            
        logger.info(lang.entxt("END"));

        return result;

    }

    /**
     * Word-wraps src to pad_width_incl_prefix columns and puts prefix in front of every output
     * line; the recursion handles the remaining text one line at a time. With a 6-space prefix and
     * width 80, each line carries at most 74 characters of text.
     */
    private String smart_pad(String src, int pad_width_incl_prefix, String prefix) {
        
        logger.info(lang.entxt("START"));
        
        // An empty remainder ends the recursion and adds nothing.
        if (src == null || src.length() == 0 )
            return "";

        int virtual_width;
        if (prefix == null || prefix.length() == 0) {
            virtual_width = pad_width_incl_prefix;
        } else {
            virtual_width = pad_width_incl_prefix - prefix.length();
        }
        
        int cut_index = src.indexOf(this.crlf);
        
        String content;
        
        // A line break that falls within the line limit is kept as the cut point, and the text
        // after it is wrapped again.
        if (cut_index >= 0 && cut_index <= virtual_width) {
            //fits on the line and literal line break found
            content = prefix + substr(src,0,cut_index) + this.crlf + smart_pad(substr(src,cut_index+1), pad_width_incl_prefix, prefix);
        } else {
            
            if (src.length() <= virtual_width) {
            
                //fits on the line and doesnt have a literal line break
                content = prefix + src;
                
            } else {
                
                // Searches backwards from the last position that fits for a space, so the line
                // breaks between words and the space itself is dropped.
                for (cut_index = virtual_width-1; cut_index >= 0 && ! substr(src,cut_index,1).equals(" "); cut_index--);
                
                // No space within the limit, so the word is cut hard at the line width and
                // continues on the next line.
                if ( cut_index == -1 ) {

                    // need to cut at virtual_width
                    content = prefix + substr(src,0,virtual_width) + this.crlf + smart_pad(substr(src,virtual_width), pad_width_incl_prefix, prefix);

                } else {

                    content = prefix + substr(src,0,cut_index) + this.crlf + smart_pad(substr(src,cut_index+1), pad_width_incl_prefix, prefix);
                    
                }
                
            }
            
        }
        
        debug("smart_pad"+this.crlf+"["+src+"]"+this.crlf+" --> "+this.crlf+"["+content+"]");

        logger.info(lang.entxt("END"));
        
        return content;

    }
    
    /**
     * Formats one check as a numbered entry: an optional AUTOFIXUP tag, then action, broken rule
     * and rule, separated by blank lines and wrapped to 80 columns with a 6-space hanging indent.
     */
    private String preupgradecheck_t_to_text(preupgradecheck_t preupgradecheck) {

        logger.info(lang.entxt("START"));
        debug(preupgradecheck.toString());

        int C_TERMINAL_WIDTH = 80;
        String C_FIXUP_TAG = "(AUTOFIXUP)";
        int indent_width = 6;   

        // Incremented before formatting, so the first entry after a reset is numbered 1.
        this.preupgradecheck_failure_count++;
        
        String auto_fixup_text;
        // fixup_type must be non-null; only "AUTOMATIC" gets the tag.
        if (preupgradecheck.fixup.fixup_type.equals("AUTOMATIC"))
            auto_fixup_text = C_FIXUP_TAG + " "; // note trailing space
        else
            auto_fixup_text = "";
        
        String result = this.smart_pad( auto_fixup_text

            // Action
            + this.message_t_to_text( preupgradecheck.action )
            + this.crlf + this.crlf

            // Broken rule
            + this.message_t_to_text( preupgradecheck.broken_rule )
            + this.crlf + this.crlf

            // Rule
            + this.message_t_to_text( preupgradecheck.rule), C_TERMINAL_WIDTH, this.rpad(" ",indent_width));

        // Swaps the first line's 6-space indent for "  " plus the number cut to 4 characters. For
        // example, count 3 gives "3.   " cut to "3.  ", so the line starts "  3.  ", six
        // characters as before.
        result = "  "+ this.substr(this.preupgradecheck_failure_count+".   ",0,4) +this.substr(result,indent_width);
        
        debug(result);
        logger.info(lang.entxt("END"));

        return result;

    }

    /**
     * Emits the sorted checks in six blocks: before upgrade (PRE or VALIDATION) and after upgrade
     * (POST), each split into required, recommended and information-only. Every block loop stops
     * at the first check that does not belong to it, so output is correct only if the sort order
     * groups checks exactly this way.
     */
    private String preupgradechecks_t_to_text(List<preupgradecheck_t> preupgradechecks, initparams_t initparams) {
        logger.info(lang.entxt("START"));
        
        // Uses preupgradecheck_t's natural ordering, which must put stage first and severity
        // second in the order the loops below expect.
        preupgradechecks = preupgradechecks.stream().sorted().collect(Collectors.toList());

        StringBuilder result = new StringBuilder();

        // The sorted checks are emitted in order: BEFORE UPGRADE (PRE/VALIDATION) and then
        // AFTER UPGRADE (POST), each grouped by severity: required, recommended, information only.
        
        final int[] last_index = new int[1];
        last_index[0] = preupgradechecks.size()-1;
        // Restarts entry numbering so each checks section counts from 1.
        this.preupgradecheck_failure_count = 0;
        
        // The element stays null until it is set to false below; the |= updates need it non-null.
        Boolean[] autofixups_available = new Boolean[1];
        
        result.append("==============" + this.crlf
                                + "BEFORE UPGRADE" + this.crlf
                                + "==============" + this.crlf + this.crlf
                                + "  REQUIRED ACTIONS" + this.crlf + "  ================" + this.crlf);

        int[] check_index = new int[1];
        check_index[0] = 0;

        autofixups_available[0] = false;
        
        // Each block advances check_index past the checks it prints, and the next block continues
        // from there.
        while (check_index[0] <= last_index[0] &&
               (  preupgradechecks.get(check_index[0]).fixup.fixAtStage.equals("PRE")
                  || preupgradechecks.get(check_index[0]).fixup.fixAtStage.equals("VALIDATION")
               ) &&
               preupgradechecks.get(check_index[0]).severity == Severity.c_check_level_error) {
            result.append(preupgradecheck_t_to_text(preupgradechecks.get(check_index[0])));
            result.append(this.crlf).append(this.crlf);
            autofixups_available[0] |= preupgradechecks.get(check_index[0]).fixup.fixup_type.equals("AUTOMATIC");
            check_index[0]++;
        }

        // check_index 0 means no before-upgrade required check was printed, so the heading gets
        // "None".
        if (check_index[0] == 0) {
            result.append("  None").append(this.crlf).append(this.crlf);
        }

        // Each heading is displayed only once
        final boolean [] still_displaying_heading = new boolean[1];
        still_displaying_heading[0] = false;
        
        // Warning and recommend severities share the RECOMMENDED heading, which is printed only
        // when at least one such check exists.
        while (check_index[0] <= last_index[0] &&
               (  preupgradechecks.get(check_index[0]).fixup.fixAtStage.equals("PRE")
                  || preupgradechecks.get(check_index[0]).fixup.fixAtStage.equals("VALIDATION")
               ) &&
               (
                 preupgradechecks.get(check_index[0]).severity == Severity.c_check_level_warning ||
                 preupgradechecks.get(check_index[0]).severity == Severity.c_check_level_recommend
               )
        ) {
            if (! still_displaying_heading[0]) {
                result.append("  RECOMMENDED ACTIONS");
                result.append(this.crlf);
                result.append("  ===================");            
                result.append(this.crlf);
                still_displaying_heading[0] = true;
            }
            result.append(preupgradecheck_t_to_text(preupgradechecks.get(check_index[0])));
            result.append(this.crlf).append(this.crlf);
            autofixups_available[0] |= preupgradechecks.get(check_index[0]).fixup.fixup_type.equals("AUTOMATIC");
            check_index[0]++;
        }

        still_displaying_heading[0] = false;
        
        // Information-only checks for the before-upgrade stage, with their heading printed just as
        // lazily.
        while (check_index[0] <= last_index[0] &&
               (  preupgradechecks.get(check_index[0]).fixup.fixAtStage.equals("PRE")
                  || preupgradechecks.get(check_index[0]).fixup.fixAtStage.equals("VALIDATION")
               ) && preupgradechecks.get(check_index[0]).severity == Severity.c_check_level_info
        ) {
            if (! still_displaying_heading[0]) {
                result.append("  INFORMATION ONLY");
                result.append(this.crlf);
                result.append("  ================");            
                result.append(this.crlf);
                still_displaying_heading[0] = true;
            }
            result.append(preupgradecheck_t_to_text(preupgradechecks.get(check_index[0])));
            result.append(this.crlf).append(this.crlf);
            autofixups_available[0] |= preupgradechecks.get(check_index[0]).fixup.fixup_type.equals("AUTOMATIC");
            check_index[0]++;
        }

        // Whether any automatic fixup was seen is tracked separately for the before and after
        // stages.
        if (autofixups_available[0]) {
            result.append(autofixup_message(true));
        }
        
        still_displaying_heading[0] = false;
        autofixups_available[0]     = false;

        //Advance to the POST upgrade checks ...
        result.append("=============" + this.crlf
                  + "AFTER UPGRADE" + this.crlf
                  + "=============" + this.crlf + this.crlf
                  + "  REQUIRED ACTIONS" + this.crlf + "  ================" + this.crlf );
        
        // Marks where the after-upgrade checks start, since check_index is no longer zero at this
        // point.
        int remembered_index =  check_index[0];

        while (check_index[0] <= last_index[0] &&
                preupgradechecks.get(check_index[0]).fixup.fixAtStage.equals("POST") &&
                preupgradechecks.get(check_index[0]).severity == Severity.c_check_level_error) {
            // The REQUIRED heading is always printed above, so only the flag changes here.
            if (! still_displaying_heading[0]) {
                still_displaying_heading[0] = true;
            }
            result.append(preupgradecheck_t_to_text(preupgradechecks.get(check_index[0])));
            result.append(this.crlf).append(this.crlf);
            autofixups_available[0] |= preupgradechecks.get(check_index[0]).fixup.fixup_type.equals("AUTOMATIC");
            check_index[0]++;
        }

        // The index did not move, so no after-upgrade required check exists.
        if (check_index[0] == remembered_index ) {
            result.append("  None");
            result.append(this.crlf).append(this.crlf);
        }
        
        still_displaying_heading[0] = false;
        
        while (check_index[0] <= last_index[0]
                && preupgradechecks.get(check_index[0]).fixup.fixAtStage.equals("POST")
                && ( preupgradechecks.get(check_index[0]).severity == Severity.c_check_level_warning ||
                     preupgradechecks.get(check_index[0]).severity == Severity.c_check_level_recommend)
                ) {
            if (! still_displaying_heading[0]) {
                result.append("  RECOMMENDED ACTIONS");
                result.append(this.crlf);
                result.append("  ===================");            
                result.append(this.crlf);
                still_displaying_heading[0] = true;
            }
            result.append(preupgradecheck_t_to_text(preupgradechecks.get(check_index[0])));
            result.append(this.crlf).append(this.crlf);
            autofixups_available[0] |= preupgradechecks.get(check_index[0]).fixup.fixup_type.equals("AUTOMATIC");
            check_index[0]++;
        }

        still_displaying_heading[0] = false;

        while (check_index[0] <= last_index[0] &&
                preupgradechecks.get(check_index[0]).fixup.fixAtStage.equals("POST") &&
                preupgradechecks.get(check_index[0]).severity == Severity.c_check_level_info) {
            if (! still_displaying_heading[0]) {
                result.append("  INFORMATION ONLY");
                result.append(this.crlf);
                result.append("  ================");            
                result.append(this.crlf);
                still_displaying_heading[0] = true;
            }
            result.append(preupgradecheck_t_to_text(preupgradechecks.get(check_index[0])));
            result.append(this.crlf).append(this.crlf);
            autofixups_available[0] |= preupgradechecks.get(check_index[0]).fixup.fixup_type.equals("AUTOMATIC");
            check_index[0]++;

        }

        if (autofixups_available[0]) {
            result.append(autofixup_message(false));
        }
        
        // Counts checks no block consumed, such as an unknown stage or a check out of sort order.
        // For example, with 10 checks and 8 printed, last_index 9 and check_index 8 report 2.
        if (check_index[0] <= last_index[0]) {
            result.append("Internal Error - ").append(last_index[0] - check_index[0] + 1)
                .append(" preupgrade checks were generated in XML but not emitted to TEXT.");
        }

        debug(result.toString());
        logger.info(lang.entxt("END"));
        
        return result.toString();
        
    }

    /**
     * Builds two tables of invalid-object counts per owner, one for Oracle-maintained users and
     * one for application users, each with a "None" row when its list is empty.
     */
    private String invalid_objs_t_to_text(invalid_objects_t all_inv_objs) {
    
        StringBuilder o_result = new StringBuilder();
        
        //      |0||1      ||2  ||3       |
        int[] cols = {2, 45, 1, 25};
        
        o_result.append(this.crlf)
                .append("  *").append(this.crlf)
                .append("  * Number of INVALID Objects by Oracle-Maintained and Application Users:").append(this.crlf)
                .append("  *").append(this.crlf);

        // A fresh array is passed each time because column_format overwrites the values array it
        // is given.
        o_result.append(this.column_format(cols, new String[] {" ", "Oracle-Maintained User Name", " ", "Number of INVALID Objects"}) )
            .append(this.crlf)
            .append(this.column_format(cols, new String[] {" ", "---------------------------", " ", "-------------------------"}))
            .append(this.crlf);

        if (all_inv_objs.inv_ora_objs_by_owners.size() == 0) {
            
            o_result.append(this.column_format(cols, new String[] {" ", "None", " ", "None"}));
            o_result.append(this.crlf);
            
        } else {
            
            for (int i=0; i<all_inv_objs.inv_ora_objs_by_owners.size(); i++) {
                
                o_result.append(this.column_format(cols, new String[] {" ", all_inv_objs.inv_ora_objs_by_owners.get(i).owner, 
                                                             " ", String.valueOf(all_inv_objs.inv_ora_objs_by_owners.get(i).inv_obj_cnt)}));
                o_result.append(this.crlf);
                
            }

        }

        o_result.append(this.crlf)
            .append(this.column_format(cols, new String[] {" ", "Application User Name", " ", "Number of INVALID Objects"}) )
            .append(this.crlf)
            .append(this.column_format(cols, new String[] {" ", "---------------------------", " ", "-------------------------"}))
            .append(this.crlf);

        if (all_inv_objs.inv_usr_objs_by_owners.size() == 0) {
            
            o_result.append(this.column_format(cols, new String[] {" ", "None", " ", "None"}));
            o_result.append(this.crlf);
            
        } else {
            
            for (int i=0; i<all_inv_objs.inv_usr_objs_by_owners.size(); i++) {
                
                o_result.append(this.column_format(cols, new String[] {" ", all_inv_objs.inv_usr_objs_by_owners.get(i).owner, 
                                                                                " ", String.valueOf(all_inv_objs.inv_usr_objs_by_owners.get(i).inv_obj_cnt)}));
                o_result.append(this.crlf);
                
            }

        }
        
        return o_result.toString();
        
    }
    
    private String autofixup_message(boolean is_pre_fixup) {
        return "";
    }

    /**
     * Writes the components to be upgraded or installed, then every component of the database
     * registry for this container from steady data.
     */
    private String components_t_to_text(List<component_t> components, database_t db) {

        logger.info(lang.entxt("START"));

        // Spacer columns of 2 and 1 separate name, action and status; cols2 lays out the six
        // registry columns the same way.
        int[] cols = {2, 38, 1, 17, 1, 14};
        int[] cols2 = {2, 11, 1, 12,	1, 12,	1, 12,	1, 12,	1, 12};

        StringBuilder result = new StringBuilder();

        result
            .append(this.column_format(cols, new String[]{" ", "Oracle Component", " ", "Upgrade Action", " ", "Current Status"})).append(this.crlf)
            .append(this.column_format(cols, new String[]{" ", "----------------", " ", "--------------", " ", "--------------"})).append(this.crlf);

        if (components.size() == 0) {
            result.append(this.column_format(cols, new String[]{" ", "None", " ", " ", " ", " "}));
            result.append(this.crlf);            
        } else {
            for (component_t comp: components) {
                debug(comp.toString());            
                // install true means the component is new to this database; otherwise it is listed
                // as upgraded.
                String ui = comp.install ? "[to be installed]" : "[to be upgraded]" ;

                result.append(this.column_format(cols, new String[]{" ", comp.cname, " ", ui, " ", comp.status}));
                result.append(this.crlf);
            }
        }
        
        result.append(this.crlf)
              .append("  *").append(this.crlf)
              .append("  * ALL Components in This Database Registry:").append(this.crlf)
              .append("  *").append(this.crlf)
              .append(this.column_format(cols2, new String[]{" ", "Component", " ", "Current", " ", "Current", " ", "Original", " ", "Previous", " ", "Component"}))
              .append(this.crlf)
              .append(this.column_format(cols2, new String[]{" ", "CID", " ", "Version", " ", "Status", " ", "Version", " ", "Version", " ", "Schema"}))
              .append(this.crlf)
              .append(this.column_format(cols2, new String[]{" ", "----------", " ", "-----------", " ", "-----------", " ", "-----------", " ", "-----------", " ", "------------"})).append(this.crlf);

        // Registry data is keyed by the database's container name, so db must already be parsed
        // and the container must be present in the map.
        Map<String, Component> all_comps = this.steadyData.getCompInfo(true).m_compHashMap.get(db.containerName);
        // Rows follow the map's iteration order, not the order of the XML.
        for ( Component comp: all_comps.values() ) {

            // METADATA components are left out of the registry table.
            if ( comp.getCompType() == Component.CompType.METADATA )
                continue;

            result.append(this.column_format(cols2, 
                    new String[]{" ", comp.getCid(), " ", comp.getVersion(), " ", comp.getStatus(), " ", comp.getOrig_version(), " ", comp.getPrev_version(), " ", comp.getSchema()}));
            result.append(this.crlf);
        }

        result.append(this.crlf);

        debug(result.toString());
        logger.info(lang.entxt("END"));

        return result.toString();
        
    }

    private String systemresource_t_to_text(systemresource_t systemresource) {
        // Produces no text; the parsed resources only go to the debug log.
        debug(systemresource.toString());
        return "";
    }

    private String initparams_t_to_text(initparams_t initparams) {
        // Produces no text here; the parsed init parameters are still needed later by the checks
        // section.
        debug(initparams.toString());
        return "";
    }

    // Calls the overloaded function below
    private String column_format(List<Integer> column_sizes, List<String> column_values) {

        // Unboxes the widths and copies the values into new arrays, so the caller's lists are left
        // unchanged by the array version, which overwrites its values array.
        int[]    ints    = new int[column_sizes.size()];
        String[] strings = new String[column_values.size()];

        for (int i=0; i<column_sizes.size(); i++)
            ints[i] = column_sizes.get(i);

        for (int i=0; i<column_values.size(); i++)
            strings[i] = column_values.get(i);

        return this.column_format(ints,strings);

    }

    /**
     * Pads each value to its column width, left-aligned for positive widths and right-aligned for
     * negative ones. Overlong values wrap into continuation rows in which finished columns are
     * blank. For example, widths {2,5} and values {" ","abcdefg"} give "  abcde", a line break,
     * then "  fg   ", with no break after the last row.
     */
    private String column_format(int[] colSizes, String[] columns) {

        logger.info(lang.entxt("START"));

        StringBuilder result = new StringBuilder();

        // Aliases the caller's array, which holds each column's remaining text between passes;
        // callers must not reuse it.
        String[] subsequent_row = columns;

        boolean need_another_row = true;

        while ( need_another_row ) {

            need_another_row = false;

            for (int column_num = 0; column_num < colSizes.length; column_num++) {

                String value;
                int width = colSizes[column_num];
                // columns must have at least as many entries as colSizes, or this index throws.
                value = subsequent_row[column_num];
                debug(String.format("[%s][%s]", width, value));

                // A column whose text is used up or empty prints as blanks, keeping later columns
                // aligned; a zero width prints nothing.
                if (value == null || value.length() == 0 || width == 0 ) {
                    // Empty value or zero width: fill the column with blanks.
                    // A negative width right-aligns the value.
                    value = this.rpad(" ", Math.abs(width));
                } else {

                    boolean align_left = width > 0;

                    width = Math.abs(width);

                    if (value.length() <= width) {
                        if (align_left) {
                            // A value that fits is padded to the exact width so the next column
                            // starts at a fixed offset.
                            value = rpad(value,width);
                        } else {
                            value = lpad(value,width);
                        }

                        // Clear this column for subsequent rows ... it did not need a subsequent row.
                        subsequent_row[column_num] = null;
                    } else {
                        need_another_row = true;
                        // The overflow is kept for the next pass, and the current line takes only
                        // the first width characters.
                        subsequent_row[column_num] = substr(value,width);
                        value = substr(value,0,width);
                    }
                }
                result.append(value);
            }
            // Line breaks only separate rows, so a single-row result has no trailing break.
            if (need_another_row)
                result.append(this.crlf);
        }

        debug(result.toString());
        logger.info(lang.entxt("END"));
        return result.toString();
    }

    private String rpad(String str, int count) {
        // A zero width is handled on its own because a zero width is not a valid format width.
        // Longer strings are not truncated: rpad("ab",4) gives "ab  ".
        if ( count == 0 )
            return "";
        else
            return String.format("%-"+count+"s",str);
    }
    
    private String lpad(String str, int count) {
        // Left-pads to count characters, e.g. lpad("7",3) gives "  7"; zero returns "" for the
        // same reason as in rpad.
        if ( count == 0 )
            return "";
        else
            return String.format("%"+count+"s",str);
    }
    
    private String substr(String src, int startIdx) {
        // Takes everything from startIdx to the end; a startIdx past the end gives a negative
        // length and so returns "".
        return this.substr(src, startIdx, src.length() - startIdx);
    }
    
    /**
     * Returns length characters starting at startIdx. A negative length returns "" instead of
     * failing, while bounds outside src throw an IllegalStateException with no message.
     */
    private String substr(String src, int startIdx, int length) {
        
        if (length < 0)
            return "";

        
        int endIdx = startIdx+length;
        
        if (startIdx < 0)
            throw new IllegalStateException();
        
        if (endIdx < 0)
            throw new IllegalStateException();

        if (endIdx > src.length())
            throw new IllegalStateException();
        
        return src.substring(startIdx, endIdx);
        
    }

    // Logs the text tagged with the name of the calling method
    private void debug(String obj) {
        // Element 1 of the stack trace is the method that called debug, whose name tags each log
        // line.
        final StackTraceElement[] trace = new Throwable().getStackTrace();
        String methodName = trace[1].getMethodName();
        logger.debug(obj + " " + " " + "***["  + methodName + "]***");
    }
    
}
