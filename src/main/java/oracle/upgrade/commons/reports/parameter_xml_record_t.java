/*
 * Turns one Parameter element into a record of its name, old value, type code, default flag,
 * rename target, target value and minimum. The type attribute chooses which attribute supplies the
 * target value and the minimum, and a second switch on deprecated sets the two status flags.
 */
package oracle.upgrade.commons.reports;

import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute;
import static oracle.upgrade.commons.reports.XmlUtilities.get_xml_attribute_long;

import org.w3c.dom.Node;

class parameter_xml_record_t
{
   final String name;
   final String value;
   final int    type;
   final String isdefault;
   final boolean    is_obsolete;
   final boolean    is_deprecated;
   final String renamed_to_name;
   final String new_value;
   final Long min_value;
   final String min_char_value;

   // <Parameter deprecated="FALSE" isdefault="TRUE" name="compatible" oldValue="11.2.0" newValue="12.2.0" type="VERSION" atleast="12.2.0" />
   parameter_xml_record_t(Node parameterNode)
   {
      XmlUtilities.confirmNodeName(parameterNode, "Parameter");

      this.name = get_xml_attribute(parameterNode, "name", "");
      // Local variables collect the minimum values so that each final field is assigned exactly
      // once, after the switch.
      Long       min_value = null;

      this.isdefault = get_xml_attribute(parameterNode, "isdefault", "");

      this.renamed_to_name = get_xml_attribute(parameterNode, "newName", "");

      // Read up front, but every branch of the switch below reassigns it.
      String a_new_value = get_xml_attribute(parameterNode, "newValue", "");
      this.value = get_xml_attribute(parameterNode, "oldValue", "");
      String min_char_value = null;

      String stringType = get_xml_attribute(parameterNode, "type", "");
      switch (stringType) {
         // NUMBER clears the target value and parses atleast as a long, 0 when missing; for
         // example atleast="300" gives min_value 300 and an empty new_value.
         case "NUMBER":
            this.type = ParamType.c_param_type_number.val;
            a_new_value = "";
            min_value = get_xml_attribute_long(parameterNode, "atleast", "0");
            break;
         case "STRING":
            this.type = ParamType.c_param_type_string.val;
            a_new_value = get_xml_attribute(parameterNode, "newValue", "");
            break;
         // VERSION takes atleast for both new_value and min_char_value; in the sample element
         // above both become 12.2.0 and min_value stays null. A missing atleast gives an empty
         // new_value and a min_char_value of "0".
         case "VERSION":
            this.type = ParamType.c_param_type_version.val;

            a_new_value = get_xml_attribute(parameterNode, "atleast", "");
            min_char_value = get_xml_attribute(parameterNode, "atleast", "0");
            break;
         // Any other or missing type is coded as other and, like STRING, takes newValue.
         default:
            this.type = ParamType.c_param_type_other.val;
            a_new_value = get_xml_attribute(parameterNode, "newValue", "");
            break;
      }
      this.min_value = min_value;
      this.new_value = a_new_value;
      this.min_char_value = min_char_value;

      String deprecated = get_xml_attribute(parameterNode, "deprecated", "");
      // Only the exact text TRUE or FALSE sets a flag, one flag each; any other value, including
      // lowercase or missing, leaves both false, so the two are never both true.
      switch (deprecated) {
         case "TRUE":
            this.is_deprecated = true;
            this.is_obsolete = false;
            break;
         case "FALSE":
            this.is_obsolete = true;
            this.is_deprecated = false;
            break;
         default:
            this.is_obsolete = false;
            this.is_deprecated = false;
            break;
      }
   }

   @Override
   public String toString()
   {
      return "parameter_xml_record_t{" +
              "name='" + name + '\'' +
              ", value='" + value + '\'' +
              ", type=" + type +
              ", isdefault='" + isdefault + '\'' +
              ", is_obsolete=" + is_obsolete +
              ", is_deprecated=" + is_deprecated +
              ", renamed_to_name='" + renamed_to_name + '\'' +
              ", new_value='" + new_value + '\'' +
              ", min_value=" + min_value +
              ", min_char_value='" + min_char_value + '\'' +
              '}';
   }
}
