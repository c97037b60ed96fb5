/*
 * Reads one Component XML element into final fields after checking the element name; any missing
 * attribute becomes an empty string, and install is false unless the attribute says true.
 */
package oracle.upgrade.commons.reports;

import org.w3c.dom.Node;

/**
 * (Component) Installed database components(plugins).
 */

class component_t
{
   final String cid;
   final String cname;
   final String script;
   final String version;
   final String status;
   final boolean install;
   final String schema;
   final String prev_version;
   final String orig_version;

   component_t(Node componentNode)
   {
      XmlUtilities.confirmNodeName(componentNode, "Component");

      // cname is taken from the id attribute, while cid comes from the separate cid attribute.
      this.cname = XmlUtilities.get_xml_attribute(componentNode,"id", "");
      this.cid = XmlUtilities.get_xml_attribute(componentNode,"cid", "");
      this.script = XmlUtilities.get_xml_attribute(componentNode,"script", "");
      this.version = XmlUtilities.get_xml_attribute(componentNode,"version", "");
      this.status = XmlUtilities.get_xml_attribute(componentNode,"status", "");
      // The text is lowercased before comparing, so "TRUE" or "True" give true; a missing
      // attribute gives the empty default and so false.
      this.install = XmlUtilities.get_xml_attribute(componentNode,"install", "").toLowerCase().equals("true");

      // Following three values are not read from the xml.
      this.schema = null;
      this.prev_version = null;
      this.orig_version = null;
   }

   /**
    * Leaves out schema, prev_version and orig_version, which the constructor always sets to null.
    */
   @Override
   public String toString() {
      return "component_t{" +
              "cid='" + cid + '\'' +
              ", cname='" + cname + '\'' +
              ", script='" + script + '\'' +
              ", version='" + version + '\'' +
              ", status='" + status + '\'' +
              ", install=" + install +
              '}';
   }
}
