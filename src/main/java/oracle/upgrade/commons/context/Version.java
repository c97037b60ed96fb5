/*
 * Enumerates database release versions and renders each constant's name as a dotted version
 * string.
 */
package oracle.upgrade.commons.context;

import oracle.upgrade.commons.helpers.Utilities;

public enum Version {
    V101, V102, V111, V11107, V112, V11203, V11204, V121, V12101, V12102, V122, V12201, V12202,
    V18, V184, V19, V192, V193, V21, V211, V23, V231;
  public String val() {
    final char[] chars = name().toCharArray();
    if (chars.length < 3) {
      throw new IllegalStateException(name());
    }
    final StringBuilder versionStr = new StringBuilder("" + chars[1] + chars[2]);//major version digits
    for (int pos = 3; pos < chars.length; pos++) {
      versionStr.append(".").append(chars[pos]);
    }
    return versionStr.toString();
  }

  /**
   * Reformats val() through Utilities.convert_version_to_n_dots; to0DotVal and to4DotVal pass 0
   * and 4.
   */
  public String toDotVal(final int points) {
    return Utilities.convert_version_to_n_dots(val(), points);
  }

  public String to0DotVal() {
    return toDotVal(0);
  }

  public String to4DotVal() {
    return toDotVal(4);
  }
}
