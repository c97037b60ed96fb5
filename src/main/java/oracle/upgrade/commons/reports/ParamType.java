/*
 * Names parameter type tags, each carrying a fixed integer code in val.
 */
package oracle.upgrade.commons.reports;

enum ParamType {
  c_param_type_number(3),
  c_param_type_number_alt(6),
  c_param_type_string(2),
  c_param_type_version(-1),
  c_param_type_other(0);
  final int val;

  ParamType(int val) { this.val = val; }
}
