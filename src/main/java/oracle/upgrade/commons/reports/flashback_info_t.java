/*
 * Reads a Flashback_info element's name and six numeric sizes and counts into long fields, after
 * confirming the element name.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute;
import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute_long;

import org.w3c.dom.Node;

class flashback_info_t
{
   final String name;
   final long limit;
   final long used;
   final long dsize;
   final long reclaimable;
   final long files;
   final long min_fra_size;

   flashback_info_t(Node flashbackInfoNode)
   {
      XmlUtilities.confirmNodeName(flashbackInfoNode, "Flashback_info");

      name = get_xml_attribute(flashbackInfoNode, "name", "");
      // Each numeric attribute here defaults to empty text, so limit, used, size, reclaimable,
      // files and min_fra_size must all be present and valid longs, or Long.parseLong throws
      // NumberFormatException.
      limit = get_xml_attribute_long(flashbackInfoNode, "limit", "");
      used = get_xml_attribute_long(flashbackInfoNode, "used", "");
      // dsize is filled from the attribute named size.
      dsize = get_xml_attribute_long(flashbackInfoNode, "size", "");
      reclaimable = get_xml_attribute_long(flashbackInfoNode, "reclaimable", "");
      files = get_xml_attribute_long(flashbackInfoNode, "files", "");
      min_fra_size = get_xml_attribute_long(flashbackInfoNode, "min_fra_size", "");
   }

   @Override
   public String toString()
   {
      return "flashback_info_t{" +
              "name='" + name + '\'' +
              ", limit=" + limit +
              ", used=" + used +
              ", dsize=" + dsize +
              ", reclaimable=" + reclaimable +
              ", files=" + files +
              ", min_fra_size=" + min_fra_size +
              '}';
   }
}
