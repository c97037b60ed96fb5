/*
 * Holds static factory helpers that turn DOM nodes into the report record types by handing each
 * node to the matching type's constructor. The list variants collect the direct child nodes with a
 * given element name, as selected by XmlUtilities.getChildNodesWithName, and parse each one with
 * the single-node helper. This yields one record per child, in the order that helper returns them.
 * The class keeps no state, so calls are independent.
 */
package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Parse XML nodes into report record objects.
 */
class Parse {
  // Helper methods
  static detail_t parse_detail_xml(Node node) {
    return new detail_t(node);
  }

  static fixup_t parse_fixup_xml(Node node) {
    return new fixup_t(node);
  }

  static messagevalue_t parse_messagevalue_xml(Node node) {
    return new messagevalue_t(node);
  }

  static message_t parse_message_xml(Node node) {
    return new message_t(node);
  }

  static rdbmsup_t parse_rdbmsup_xml(Node node) {
    return new rdbmsup_t(node);
  }

  static database_t parse_database_xml(Node node) {
    return new database_t(node);
  }

  static component_t parse_component_xml(Node node) {
    return new component_t(node);
  }

  static List<component_t> parse_components_xml(Node node) {
    List<component_t> componentNodes = new ArrayList<>();
    // Only children named exactly "Component" are parsed. A node with none yields an empty list,
    // never null.
    XmlUtilities.getChildNodesWithName(node, "Component")
      .forEach(childNode -> componentNodes.add(parse_component_xml(childNode)));
    return componentNodes;
  }

  static tablespace_t parse_tablespace_xml(Node node) {
    return new tablespace_t(node);
  }

  static archivelogs_t parse_archivelogs_xml(Node node) {
    return new archivelogs_t(node);
  }

  static flashbacklogs_t parse_flashbacklogs_xml(Node node) {
    return new flashbacklogs_t(node);
  }

  static rollback_segment_t parse_rollback_segment_xml(Node node) {
    return new rollback_segment_t(node);
  }

  static flashback_info_t parse_flashback_info_xml(Node node) {
    return new flashback_info_t(node);
  }

  static systemresource_t parse_systemresource_xml(Node node) {
    return new systemresource_t(node);
  }

  static parameter_xml_record_t parse_parameter_xml(Node node) {
    return new parameter_xml_record_t(node);
  }
  static List<parameter_xml_record_t> parse_parameters_xml(Node node) {
    List<parameter_xml_record_t> paramaterNodes = new ArrayList<>();
    // Collects one parameter_xml_record_t per "Parameter" child. The result is empty when there
    // are none.
    XmlUtilities.getChildNodesWithName(node, "Parameter")
      .forEach(childNode -> paramaterNodes.add(parse_parameter_xml(childNode)));
    return paramaterNodes;
  }

  static initparams_t parse_initparams_xml(Node node) {
    return new initparams_t(node);
  }

  static preupgradecheck_t parse_preupgradecheck_xml(Node node) {
    return new preupgradecheck_t(node);
  }

  static List<preupgradecheck_t> parse_preupgradechecks_xml(Node node) {
    List<preupgradecheck_t> preupgradeCheckNodes = new ArrayList<>();
    // Each "PreUpgradeCheck" child becomes a preupgradecheck_t through parse_preupgradecheck_xml.
    XmlUtilities.getChildNodesWithName(node, "PreUpgradeCheck")
      .forEach(childNode -> preupgradeCheckNodes.add(parse_preupgradecheck_xml(childNode)));
    return preupgradeCheckNodes;
  }
}
