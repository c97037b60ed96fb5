package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utilities to simplify extraction of data from xml via DOM.
 */
class XmlUtilities
{
   private XmlUtilities()
   {

   }

   /**
    * Assert given node has name identical to expectedName.
    *
    * @param node xml node to assert.
    * @param expectedName name to assert.
    */
   static void confirmNodeName(Node node, String expectedName)
   {
      if (!node.getNodeName().equalsIgnoreCase(expectedName))
         throw new IllegalStateException();
   }

   /**
    * Extracts the value of an attribute in an xml node.
    *
    * @param node xml node with attributes.
    * @param attribute name of attribute to extract.
    * @param defaultValue used when attribute not found.
    * @return attribute value, else defaultvalue.
    */
   static String get_xml_attribute(Node node, String attribute, String defaultValue)
   {
      Node attributeNode = node.getAttributes().getNamedItem(attribute);
      return (attributeNode != null) ?
            attributeNode.getNodeValue() :
            defaultValue;
   }

   /**
    * Extracts the integer value of an attribute in an xml node.
    *
    * @param node xml node with attributes.
    * @param attribute name of attribute to extract.
    * @param defaultValue used when attribute not found.
    * @return integer attribute value, else defaultvalue.
    */
   static int get_xml_attribute_int(Node node, String attribute, String defaultValue)
   {
      return Integer.parseInt(get_xml_attribute(node, attribute, defaultValue));
   }

   /**
    * Extracts the long integer value of an attribute in an xml node.
    *
    * @param node xml node with attributes.
    * @param attribute name of attribute to extract.
    * @param defaultValue used when attribute not found.
    * @return integer attribute value, else defaultvalue.
    */
   static long get_xml_attribute_long(Node node, String attribute, String defaultValue)
   {
      return Long.parseLong(get_xml_attribute(node, attribute, defaultValue));
   }

   /**
    * Extract the body of the given xml node.
    *
    * @param node xml node to use.
    * @return the body value.
    */
   static String get_xml_element_body(Node node)
   {
      String elemBody;
      Node textNode = getNamedChildNode(node, "#text");
      if (textNode != null)
         elemBody = textNode.getNodeValue()
                         .replaceAll("&gt;", ">")
                         .replaceAll("&lt;", "<")
                         .replaceAll("&apos;", "'")
                         .replaceAll("&quot;", "\"")
                         .replaceAll("&amp;", "&")
                         ;
      else
         elemBody = "";

      return elemBody;
   }

   static List<Node> getChildNodesWithName(Node node, String childNodeName)
   {
      List<Node> childNodesWithName = new ArrayList<>();
      NodeList allChildNodes = node.getChildNodes();

      for (int i = 0; i < allChildNodes.getLength(); i++)
      {
         Node childNode = allChildNodes.item(i);
         if (childNode.getNodeName().equalsIgnoreCase(childNodeName)) {
            childNodesWithName.add(childNode);
         }
      }
      return childNodesWithName;
   }

   static Node getNamedChildNode(Node node, String childNodeName)
   {
      List<Node> childNodes = getChildNodesWithName(node, childNodeName);

      return (childNodes.size() == 0) ? null : childNodes.get(0);
   }
}
