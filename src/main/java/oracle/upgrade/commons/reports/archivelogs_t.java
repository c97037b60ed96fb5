/*
 * Holds the name and extra size read from an ArchiveLogs XML element; the constructor checks the
 * element name, then reads both attributes with defaults.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute;

import org.w3c.dom.Node;

/**
 * Controlfile archive logs data.
 */
class archivelogs_t
{
   final String name;
   final long additional_size;

   /**
    * Constructor intialization.
    */
   archivelogs_t(Node archivelogNode)
   {
      // Throws IllegalStateException if the node is not an ArchiveLogs element, compared ignoring
      // case.
      XmlUtilities.confirmNodeName(archivelogNode, "ArchiveLogs");

      name = get_xml_attribute(archivelogNode, "name", "");
      // A missing attribute gives the default "0", so 0; non-numeric text throws
      // NumberFormatException.
      additional_size = XmlUtilities.get_xml_attribute_long(archivelogNode, "additional_size", "0");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      return "archivelogs_t{" +
              "name='" + name + '\'' +
              ", additional_size=" + additional_size +
              '}';
   }
}
