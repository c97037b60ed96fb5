/*
 * Holds one MessageValue element: its numeric Position and its decoded text body.
 */
package oracle.upgrade.commons.reports;

import org.w3c.dom.Node;

/**
 * Message item of xml.
 */
class messagevalue_t
{
   final int position;
   final String value;

   messagevalue_t(Node messageValueNode)
   {
      XmlUtilities.confirmNodeName(messageValueNode, "MessageValue");

      // Position must be present and numeric; otherwise the fallback text INVALID_XML makes
      // Integer.parseInt throw NumberFormatException.
      this.position = XmlUtilities.get_xml_attribute_int(messageValueNode, "Position", "INVALID_XML");
      this.value = XmlUtilities.get_xml_element_body(messageValueNode);
   }

   @Override
   public String toString()
   {
      return "messagevalue_t{" +
              "position=" + position +
              ", value='" + value + '\'' +
              '}';
   }
}
