/*
 * Sorts the parameters under an InitParams element into four lists by the child element that
 * groups them: Update, NonHandled, Rename and Remove. Each group is passed to
 * Parse.parse_parameters_xml and its results are appended, so repeated groups of one kind add up
 * in document order.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.Parse.parse_parameters_xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class initparams_t
{
   /**
    * Each list starts empty and is filled only by the constructor; a group that never appears
    * leaves its list empty.
    */
   final List<parameter_xml_record_t> update_params    = new ArrayList<>();
   final List<parameter_xml_record_t> nonhandled_params = new ArrayList<>();
   final List<parameter_xml_record_t> rename_params    = new ArrayList<>();
   final List<parameter_xml_record_t> remove_params    = new ArrayList<>();

   initparams_t(Node initParamsNode)
   {
      XmlUtilities.confirmNodeName(initParamsNode, "InitParams");

      NodeList childNodes = initParamsNode.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++)
      {
         Node node = childNodes.item(i);
         // Child names must match exactly, case included; text nodes such as whitespace, and any
         // other element, fall to the default and are skipped.
         switch (node.getNodeName()) {
            case "Update":
               this.update_params.addAll(parse_parameters_xml(node));
               break;
            case "NonHandled":
               this.nonhandled_params.addAll(parse_parameters_xml(node));
               break;
            case "Rename":
               this.rename_params.addAll(parse_parameters_xml(node));
               break;
            case "Remove":
               this.remove_params.addAll(parse_parameters_xml(node));
               break;
            default:
               break;
         }
      }
   }

   @Override
   public String toString()
   {
      return "initparams_t{" +
              "update_params=" + update_params +
              ", nonhandled_params=" + nonhandled_params +
              ", rename_params=" + rename_params +
              ", remove_params=" + remove_params +
              '}';
   }
}
