/*
 * Holds a Detail XML element's Type attribute and its decoded text body.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute;
import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_element_body;

import org.w3c.dom.Node;

/**
 * The Detail portion of the xml, if given.
 */
class detail_t
{
   final String detail;
   final String detail_type;

   detail_t(Node detailNode)
   {
      // Rejects any node not named Detail, ignoring case, with IllegalStateException.
      XmlUtilities.confirmNodeName(detailNode, "Detail");

      this.detail_type = get_xml_attribute(detailNode, "Type", "");
      // Uses the first text child with entity references such as &lt; turned back into characters;
      // an element without a text child gives an empty string.
      this.detail = get_xml_element_body(detailNode);
   }

   @Override
   public String toString() {
      return "detail_t{" +
              "detail='" + detail + '\'' +
              ", detail_type='" + detail_type + '\'' +
              '}';
   }
}
