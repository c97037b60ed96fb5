/*
 * Copies the attributes of one Tablespace XML element into final fields, filling in a default for
 * each attribute that is missing: an empty string for text, "0" for sizes and "FALSE" for the
 * flag.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.XmlUtilities.confirmNodeName;
import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute;
import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute_long;

import org.w3c.dom.Node;

class tablespace_t {

    final String name;
    final long additional_size;
    final long min;
    final long alloc;
    final long inc_by;
    final boolean fauto;
    final String contents;

    tablespace_t(Node tablespaceNode) {
        confirmNodeName(tablespaceNode, "Tablespace");
        name = get_xml_attribute(tablespaceNode, "name", "");
        // The default is passed as a string, so a missing size attribute becomes 0 after the same
        // conversion used for values that are present.
        additional_size = get_xml_attribute_long(tablespaceNode, "additional_size", "0");
        min = get_xml_attribute_long(tablespaceNode, "min", "0");
        alloc = get_xml_attribute_long(tablespaceNode, "alloc", "0");
        inc_by = get_xml_attribute_long(tablespaceNode, "inc_by", "0");
        // The flag is true only when the value equals TRUE in any letter case. For example, "true"
        // and "True" give true, while "yes", "1" or a missing attribute give false.
        fauto = get_xml_attribute(tablespaceNode, "fauto", "FALSE").toUpperCase().equals("TRUE");
        contents = get_xml_attribute(tablespaceNode, "contents", "");
    }

    @Override
    public String toString() {
        return "tablespace_t{" +
                "name='" + name + '\'' +
                ", additional_size=" + additional_size +
                ", min=" + min +
                ", alloc=" + alloc +
                ", inc_by=" + inc_by +
                ", fauto=" + fauto +
                ", contents='" + contents + '\'' +
                '}';
    }
}
