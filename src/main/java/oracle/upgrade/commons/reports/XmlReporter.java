/*
 * Writes the check results as the XML document that ClassicLogReporter reads back through Parse and
 * the *_t classes. The root holds one RDBMSUP element per container, each with a Database element,
 * the Components to be upgraded, an InitParams element and the PreUpgradeChecks. Each check carries
 * its RULE, BROKEN_RULE and ACTION message ids with the check's raw values as MessageValues, so the
 * reader can fill the message texts itself. Built from fixup results instead, each RDBMSUP holds the
 * FixUpResults of its container.
 */
package oracle.upgrade.commons.reports;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.dbinspector.tools.MiscPdbInfo;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds an in-memory DOM and serializes it to a string. checksList, fixupsResult, uc, steadyData,
 * logger and format are not declared here, so they come from Reporter.
 */
class XmlReporter extends Reporter {

    private final Language lang = Language.getInstance();

    /**
     * Constructor for a pre-upgrade check report: the map is keyed by container name, each value
     * holding that container's check results.
     */
    XmlReporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger, Stage stage) {
        super(checksList, steadyData, logger, stage);
        // Assigned after the super call, so it replaces any format the superclass constructor set.
        this.format = ReportFactory.Format.XML;
    }

    /**
     * Constructor for a fixup report. generateReport takes the fixup branch only when checksList
     * is null.
     */
    XmlReporter(Multimap<String, FixupResult> fixupsResult, SteadyData steadyData, UpgLogger logger, Stage stage) {
        super(fixupsResult, steadyData, logger, stage);
        this.format = ReportFactory.Format.XML;
    }

    @Override
    public String generateReport() {
        logger.info(lang.entxt("START"));
        try {
            // The document gets a single UpgradeReport root; every container element is appended
            // under it before anything is serialized.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("UpgradeReport");
            doc.appendChild(root);
            // A non-null checksList selects the check layout; otherwise fixupsResult is read, so
            // it must then be non-null.
            if (checksList != null) {
                // Same container order as the log report: sorted names for a CDB, the SID otherwise.
                List<String> containers = uc.isCdb() ? getSortedContainerNames() : Collections.singletonList(uc.getSID());
                for (String conName : containers) {
                    root.appendChild(containerChecks(doc, conName));
                }
            } else {
                // One RDBMSUP per multimap key, in the order the multimap gives its keys.
                for (String conName : fixupsResult.keySet()) {
                    root.appendChild(containerFixups(doc, conName));
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // INDENT alone enables line breaks; the indent-amount key is the output property the
            // JDK's built-in transformer reads for the indent width, here 2 spaces.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            logger.info(lang.entxt("END"));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Builds one container's RDBMSUP with its children in the fixed order Database, Components,
     * InitParams, PreUpgradeChecks.
     */
    private Element containerChecks(Document doc, String conName) {
        Element rdbmsup = doc.createElement("RDBMSUP");
        rdbmsup.setAttribute("version", uc.getTargetVersion());

        // steadyData must hold info for every container name passed in, because its fields are
        // read without a null check.
        MiscPdbInfo info = steadyData.getPdbInfo(conName);
        Element database = doc.createElement("Database");
        database.setAttribute("Name", uc.getDbName());
        database.setAttribute("ContainerName", conName);
        database.setAttribute("ContainerId", info.conId);
        database.setAttribute("Version", uc.getSourceVersion());
        database.setAttribute("Compatibility", uc.getCompatible());
        database.setAttribute("Blocksize", info.db_block_size);
        // The OS name of the JVM running this code.
        database.setAttribute("Platform", System.getProperty("os.name"));
        database.setAttribute("Timezone", info.tz);
        database.setAttribute("LogMode", info.logMode);
        database.setAttribute("Readonly", info.isReadOnly);
        database.setAttribute("Edition", info.edition);
        rdbmsup.appendChild(database);

        // The Oracle-maintained components this upgrade processes, as listed in the HTML report.
        Element components = doc.createElement("Components");
        // The component map for conName must exist. Components appear in the map's iteration
        // order.
        Map<String, Component> compMap = steadyData.getCompInfo(true).m_compHashMap.get(conName);
        for (Component comp : compMap.values()) {
            if (comp.isProcessed() && comp.getCompType() == Component.CompType.ORACLE_MAINTAINED) {
                Element component = doc.createElement("Component");
                component.setAttribute("id", comp.getCname());
                component.setAttribute("cid", comp.getCid());
                component.setAttribute("script", comp.getScript_file());
                component.setAttribute("version", comp.getVersion());
                component.setAttribute("status", comp.getStatus());
                // Written as the literal text "true" or "false".
                component.setAttribute("install", String.valueOf(comp.isInstall()));
                components.appendChild(component);
            }
        }
        rdbmsup.appendChild(components);

        // The reader requires InitParams ahead of PreUpgradeChecks.
        rdbmsup.appendChild(doc.createElement("InitParams"));

        Element checks = doc.createElement("PreUpgradeChecks");
        // A container with no result list still gets an empty PreUpgradeChecks element.
        List<CheckResult> results = checksList.get(conName) != null ? checksList.get(conName) : new ArrayList<>();
        for (CheckResult cr : results) {
            Element check = doc.createElement("PreUpgradeCheck");
            check.setAttribute("ID", cr.getCheckName());
            // The enum constant name of the severity.
            check.setAttribute("Status", cr.getSeverity().name());
            // For a check named X the three message ids become CHECK.X.RULE, CHECK.X.BROKEN_RULE
            // and CHECK.X.ACTION.
            String prefix = "CHECK." + cr.getCheckName() + ".";
            // All three messages receive the same raw value list, so their MessageValue positions
            // line up.
            check.appendChild(message(doc, "Rule", prefix + "RULE", cr.getRawValues()));
            check.appendChild(message(doc, "Broken_Rule", prefix + "BROKEN_RULE", cr.getRawValues()));
            check.appendChild(message(doc, "Action", prefix + "ACTION", cr.getRawValues()));
            Element detail = doc.createElement("Detail");
            detail.setAttribute("Type", "TEXT");
            // The human-readable broken-rule text, passed through the inherited processResult.
            detail.setTextContent(processResult(cr.getBrokenRule()));
            check.appendChild(detail);
            Element fixup = doc.createElement("FixUp");
            // Fixable checks are AUTOMATIC, all others MANUAL.
            fixup.setAttribute("Type", cr.isFixable() ? "AUTOMATIC" : "MANUAL");
            fixup.setAttribute("FixAtStage", cr.getFixAtStage());
            check.appendChild(fixup);
            checks.appendChild(check);
        }
        rdbmsup.appendChild(checks);
        return rdbmsup;
    }

    /**
     * Wraps a Message with the message id and one MessageValue per value. A serialized table value
     * ("TT[header\nc1|c2\n...]") is spread into one value per data cell, row by row, which is what
     * the reader lays out for a message with a Tableout tag.
     */
    private Element message(Document doc, String wrapperName, String id, List<String> values) {
        Element message = doc.createElement("Message");
        message.setAttribute("ID", id);
        // Positions run across all values, not per value. For values ["a", "TT[H\nx|y\nz|w]"] the
        // cells are a=1, x=2, y=3, z=4, w=5.
        int position = 1;
        for (String value : values) {
            List<String> cells = new ArrayList<>();
            if (value.startsWith("TT[")) {
                // Drops the leading "TT[" and the last character (the closing bracket).
                // String.split also discards trailing empty rows, so a table holding only a header
                // adds no cells.
                String[] rows = value.substring(3, value.length() - 1).split("\n");
                // The first row is the table header.
                for (int i = 1; i < rows.length; i++) {
                    // The pipe is escaped because split takes a regex, where a bare | means
                    // alternation. Trailing empty cells of a row are dropped as well.
                    Collections.addAll(cells, rows[i].split("\\|"));
                }
            } else {
                cells.add(value);
            }
            for (String cell : cells) {
                Element messageValue = doc.createElement("MessageValue");
                messageValue.setAttribute("Position", String.valueOf(position++));
                messageValue.setTextContent(cell);
                message.appendChild(messageValue);
            }
        }
        // The wrapper (Rule, Broken_Rule or Action) holds exactly one Message.
        Element wrapper = doc.createElement(wrapperName);
        wrapper.appendChild(message);
        return wrapper;
    }

    /**
     * A fixup container's RDBMSUP holds only a FixUpResults element named after the container,
     * with no Database or Components.
     */
    private Element containerFixups(Document doc, String conName) {
        Element rdbmsup = doc.createElement("RDBMSUP");
        rdbmsup.setAttribute("version", uc.getTargetVersion());
        Element fixups = doc.createElement("FixUpResults");
        fixups.setAttribute("ContainerName", conName);
        // Entries follow the multimap's value order for this key.
        for (FixupResult fr : fixupsResult.values(conName)) {
            Element fixup = doc.createElement("FixUpResult");
            fixup.setAttribute("ID", fr.getCheckName());
            fixup.setAttribute("Status", fr.getStatus());
            fixup.setAttribute("RuntimeError", String.valueOf(fr.isRuntimeError()));
            fixup.setAttribute("Duration", fr.getDuration());
            // The error message becomes the element's text rather than an attribute.
            fixup.setTextContent(fr.getErrorMessage());
            fixups.appendChild(fixup);
        }
        rdbmsup.appendChild(fixups);
        return rdbmsup;
    }
}
