/*
 * Holds a FixUp element's Type and FixAtStage attributes, each empty when absent.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute;

import org.w3c.dom.Node;

/**
 * Fixup element of Preupgradecheck.
 */
class fixup_t
{
   final String fixup_type;
   final String fixAtStage;

   fixup_t(Node fixupNode)
   {
      XmlUtilities.confirmNodeName(fixupNode, "FixUp");

      fixup_type = get_xml_attribute(fixupNode, "Type", "");
      // preupgradecheck_t.compareTo reads this value to sort PRE and VALIDATION checks first; it
      // is never null because the default is empty.
      fixAtStage = get_xml_attribute(fixupNode, "FixAtStage", "");
   }

   @Override
   public String toString()
   {
      return "fixup_t{" +
              "fixup_type='" + fixup_type + '\'' +
              ", fixAtStage='" + fixAtStage + '\'' +
              '}';
   }
}
