/*
 * Holds the RDBMSUP element's xmlns, version and supported-versions attributes, each empty when
 * missing.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute;

import org.w3c.dom.Node;

/**
 * XML object for the RDBMSUP version element.
 */
class rdbmsup_t
{
   final String xmlns;
   final String version;
   final String upgradable_versions;

   rdbmsup_t(Node rdbmsUpNode)
   {
      // A wrong element name throws IllegalStateException before any attribute is read.
      XmlUtilities.confirmNodeName(rdbmsUpNode, "RDBMSUP");

      this.xmlns = get_xml_attribute(rdbmsUpNode, "xmlns", "");
      this.version = get_xml_attribute(rdbmsUpNode, "version", "");
      // upgradable_versions is filled from SupportedOracleVersions and kept as raw text, without
      // splitting.
      this.upgradable_versions = get_xml_attribute(rdbmsUpNode, "SupportedOracleVersions", "");
   }

   @Override
   public String toString() {
      return "rdbmsup_t{" +
              "xmlns='" + xmlns + '\'' +
              ", version='" + version + '\'' +
              ", upgradable_versions='" + upgradable_versions + '\'' +
              '}';
   }
}
