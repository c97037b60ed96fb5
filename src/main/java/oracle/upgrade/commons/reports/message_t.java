/*
 * Reads a Message element: its ID attribute and, in document order, one messagevalue_t for each
 * MessageValue child, each built by Parse.parse_messagevalue_xml.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.Parse.parse_messagevalue_xml;
import static oracle.upgrade.commons.reports.XmlUtilities.getChildNodesWithName;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * An object representing the message fragments of xml.
 * Parsed from xml via preupgradecheck.
 */
class message_t
{
   final String id;
   final List<messagevalue_t> messagevalues =new ArrayList<>();

   message_t(Node messageNode)
   {
      XmlUtilities.confirmNodeName(messageNode, "Message");

      // A missing ID is stored as INVALID_XML rather than failing construction.
      this.id = XmlUtilities.get_xml_attribute(messageNode, "ID", "INVALID_XML");

      // The child name match ignores case; a message with no values keeps an empty list.
      for (Node messageValueNode : getChildNodesWithName(messageNode, "MessageValue"))
         this.messagevalues.add(parse_messagevalue_xml(messageValueNode));
   }

   @Override
   public String toString() {
      return "message_t{" +
              "id='" + id + '\'' +
              ", messagevalues=" + messagevalues +
              '}';
   }
}
