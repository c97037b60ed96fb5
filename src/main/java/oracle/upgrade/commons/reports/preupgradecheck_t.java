/*
 * Parses one PreUpgradeCheck element into an id, a Severity, and its Rule, Broken_Rule, Action,
 * Detail and FixUp parts, and orders checks for reporting. The constructor walks the direct
 * children once, keeps the last element of each kind, and then requires every part except Detail.
 * compareTo first puts checks fixed at the PRE or VALIDATION stage ahead of the rest, then ranks
 * them by Severity.getOrdering.
 */
package oracle.upgrade.commons.reports;

import static java.util.Objects.requireNonNull;
import static oracle.upgrade.commons.reports.Parse.parse_detail_xml;
import static oracle.upgrade.commons.reports.Parse.parse_fixup_xml;
import static oracle.upgrade.commons.reports.Parse.parse_message_xml;
import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Per item preupgradecheck parsed from a PreUpgradeCheck xml element.
 */
class preupgradecheck_t implements Comparable<preupgradecheck_t>
{
   final String id;
   final Severity severity;
   final message_t rule;
   final message_t broken_rule;
   final message_t action;
   final detail_t detail;
   final fixup_t fixup;


   preupgradecheck_t(Node preupgradeCheckNode)
   {
      XmlUtilities.confirmNodeName(preupgradeCheckNode, "PreUpgradeCheck");

      this.id = get_xml_attribute(preupgradeCheckNode, "ID", "");
      // A missing Status defaults to SUCCESS; text that matches no Severity name yields null.
      this.severity = Severity.getSeverity(get_xml_attribute(preupgradeCheckNode, "Status",
              Severity.c_check_level_success.name));

      NodeList childNodes = preupgradeCheckNode.getChildNodes();
      message_t rule = null;
      message_t broken_rule = null;
      message_t action = null;
      detail_t detail = null;
      fixup_t fixup = null;
      // Child names must match exactly, case included, and a later element of the same kind
      // replaces an earlier one; Rule, Broken_Rule and Action each take their first Message child.
      for (int i = 0; i < childNodes.getLength(); i++)
      {
         Node node = childNodes.item(i);
         switch (node.getNodeName()) {

            case "Rule":
               rule = parse_message_xml(XmlUtilities.getNamedChildNode(node, "Message"));
               break;
            case "Broken_Rule":
               broken_rule = parse_message_xml(XmlUtilities.getNamedChildNode(node, "Message"));
               break;
            case "Action":
               action = parse_message_xml(XmlUtilities.getNamedChildNode(node, "Message"));
               break;
            case "Detail":
               detail = parse_detail_xml(node);
               break;
            case "FixUp":
               fixup = parse_fixup_xml(node);
               break;
            default:
               break;
         }
      }
      // Throws NullPointerException when Rule, Broken_Rule, Action or FixUp is absent; only Detail
      // may stay null.
      this.rule = requireNonNull(rule);
      this.broken_rule = requireNonNull(broken_rule);
      this.action = requireNonNull(action);
      this.detail = detail;
      this.fixup = requireNonNull(fixup);
   }

   /**
    * {@inheritDoc}
    * Sort checks in the following order:
    * PRE/VALIDATION checks, before all other checks.
    * Then by severity ordering: ERROR, WARNING, RECOMMEND, INFO, SUCCESS.
    */
   @Override
   public int compareTo(preupgradecheck_t other) {
      String thisFixAt = this.fixup.fixAtStage;
      String otherFixAt = other.fixup.fixAtStage;
      // Stage text is matched exactly, so other stages and the empty default count as neither PRE
      // nor VALIDATION.
      boolean thisIsPreOrValidation = (thisFixAt.equals("PRE")||thisFixAt.equals("VALIDATION"));
      boolean otherIsPreOrValidation = (otherFixAt.equals("PRE")||otherFixAt.equals("VALIDATION"));

      // The stage group decides first: for example, a PRE INFO check sorts before a POST ERROR
      // check.
      if (thisIsPreOrValidation != otherIsPreOrValidation)
         return thisIsPreOrValidation ? -1 : 1;

      int thisSeverityOrder  = this.severity.getOrdering();
      int otherSeverityOrder = other.severity.getOrdering();
      // Within a group the lower rank comes first: ERROR (1) against WARNING (2) returns -1. Equal
      // severities return 0, so a stable sort keeps their input order.
      if (thisSeverityOrder == otherSeverityOrder)
         return 0;
      return (thisSeverityOrder < otherSeverityOrder) ? -1 : 1;
   }

   @Override
   public String toString() {
      return "preupgradecheck_t{" +
              "id='" + id + '\'' +
              ", severity=" + severity +
              ", rule=" + rule +
              ", broken_rule=" + broken_rule +
              ", action=" + action +
              ", detail=" + detail +
              ", fixup=" + fixup +
              '}';
   }
}
