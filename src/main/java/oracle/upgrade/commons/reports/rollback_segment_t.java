/*
 * Reads a Rollback_segment element's name, tablespace and status text plus four numeric extent and
 * usage values into final fields. Text attributes default to empty strings and numbers to 0. Apart
 * from a wrong element name, construction fails only when a numeric attribute is present but not a
 * valid long, which throws NumberFormatException.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute;
import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute_long;

import org.w3c.dom.Node;

/**
 * Rollback segment parameters parsed from the Rollback_segment xml element.
 */
class rollback_segment_t
{
   final String name;
   final String tablespc;
   final String status;
   final long auto;
   final long inuse;
   final long next;
   final long max_ext;

   rollback_segment_t(Node rollbackSegmentNode)
   {
      XmlUtilities.confirmNodeName(rollbackSegmentNode, "Rollback_segment");

      this.name = get_xml_attribute(rollbackSegmentNode, "name", "");
      // tablespc is filled from the tablespace attribute.
      this.tablespc = get_xml_attribute(rollbackSegmentNode, "tablespace", "");
      this.status = get_xml_attribute(rollbackSegmentNode, "status", "");
      // For example, auto="1" gives 1 and a missing auto gives 0; the same holds for inuse, next
      // and max_ext.
      this.auto = get_xml_attribute_long(rollbackSegmentNode, "auto", "0");
      this.inuse = get_xml_attribute_long(rollbackSegmentNode, "inuse", "0");
      this.next = get_xml_attribute_long(rollbackSegmentNode, "next", "0");
      this.max_ext = get_xml_attribute_long(rollbackSegmentNode, "max_ext", "0");
   }

   @Override
   public String toString() {
      return "rollback_segment_t{" +
              "name='" + name + '\'' +
              ", tablespc='" + tablespc + '\'' +
              ", status='" + status + '\'' +
              ", auto=" + auto +
              ", inuse=" + inuse +
              ", next=" + next +
              ", max_ext=" + max_ext +
              '}';
   }
}
