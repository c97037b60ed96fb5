/*
 * Builds an in-memory view of one SystemResource XML element. It first checks the element's name,
 * then passes every Tablespace and Rollback_segment child through the Parse helpers and collects
 * the results into lists. It also parses the single ArchiveLogs, FlashbackLogs and Flashback_info
 * children into fields, which stay null when that child is absent.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.Parse.parse_archivelogs_xml;
import static oracle.upgrade.commons.reports.Parse.parse_flashback_info_xml;
import static oracle.upgrade.commons.reports.Parse.parse_flashbacklogs_xml;
import static oracle.upgrade.commons.reports.Parse.parse_rollback_segment_xml;
import static oracle.upgrade.commons.reports.Parse.parse_tablespace_xml;
import static oracle.upgrade.commons.reports.XmlUtilities.confirmNodeName;
import static oracle.upgrade.commons.reports.XmlUtilities.getChildNodesWithName;
import static oracle.upgrade.commons.reports.XmlUtilities.getNamedChildNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

class systemresource_t {


    final List<tablespace_t> tablespaces;
    final archivelogs_t archivelogs;
    final flashbacklogs_t flashbacklogs;
    final List<rollback_segment_t> rollback_segments;
    final flashback_info_t flashback_info;
    final archivelogs_t archivedest_info;

    /**
     * Both lists are created before any child is read, so an element with no Tablespace or
     * Rollback_segment children gives empty lists rather than null fields.
     */
    systemresource_t(final Node systemResourceNode) {
        tablespaces = new ArrayList<>();
        rollback_segments = new ArrayList<>();
        confirmNodeName(systemResourceNode, "SystemResource");
        getChildNodesWithName(systemResourceNode, "Tablespace")
                .forEach(childNode -> tablespaces.add(parse_tablespace_xml(childNode)));
        getChildNodesWithName(systemResourceNode, "Rollback_segment")
                .forEach(childNode -> rollback_segments.add(parse_rollback_segment_xml(childNode)));

        // Each optional child is looked up once here. A null result makes the matching ternary
        // below store null without calling its parser, so readers of these fields must handle
        // null.
        final Node childArchiveLogNode = getNamedChildNode(systemResourceNode, "ArchiveLogs");
        final Node childFlashbackLogNode = getNamedChildNode(systemResourceNode, "FlashbackLogs");
        final Node childFlashbackInfoLogNode = getNamedChildNode(systemResourceNode, "Flashback_info");
        final Node childArchivedestInfoNode = getNamedChildNode(systemResourceNode, "ArchiveLogs");

        this.archivelogs = childArchiveLogNode != null ? parse_archivelogs_xml(childArchiveLogNode) : null;
        this.flashbacklogs = childFlashbackLogNode != null ? parse_flashbacklogs_xml(childFlashbackLogNode) : null;
        this.flashback_info = childFlashbackInfoLogNode != null ? parse_flashback_info_xml(childFlashbackInfoLogNode) : null;
        this.archivedest_info = childArchivedestInfoNode != null ? parse_archivelogs_xml(childArchivedestInfoNode) : null;
    }

    @Override
    public String toString() {
        // Nested values are printed through their own toString methods, and the lists print as
        // bracketed, comma-separated entries.
        return "systemresource_t{" +
                "tablespaces=" + tablespaces +
                ", archivelogs=" + archivelogs +
                ", flashbacklogs=" + flashbacklogs +
                ", rollback_segments=" + rollback_segments +
                ", flashback_info=" + flashback_info +
                ", archivedest_info=" + archivedest_info +
                '}';
    }
}
