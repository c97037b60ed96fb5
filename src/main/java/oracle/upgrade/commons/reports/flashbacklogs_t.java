/*
 * Holds the name and additional size from a FlashbackLogs element, read the same way as archive
 * logs.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute;

import org.w3c.dom.Node;

/**
 * Flashback restore point files description.
 */
class flashbacklogs_t
{
   final String name;
   final long additional_size;

   flashbacklogs_t(Node flashbackLogNode)
   {
      // Rejects any node not named FlashbackLogs, ignoring case, with IllegalStateException.
      XmlUtilities.confirmNodeName(flashbackLogNode, "FlashbackLogs");

      name = get_xml_attribute(flashbackLogNode, "name", "");
      // A missing additional_size becomes 0; non-numeric text throws NumberFormatException.
      additional_size = XmlUtilities.get_xml_attribute_long(flashbackLogNode, "additional_size", "0");
   }

   @Override
   public String toString() {
      return "flashbacklogs_t{" +
              "name='" + name + '\'' +
              ", additional_size=" + additional_size +
              '}';
   }
}
