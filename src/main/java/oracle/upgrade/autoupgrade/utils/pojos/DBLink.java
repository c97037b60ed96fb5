/*
 * Immutable, serializable pair of a link name and refresh rate. Callers get it only through the
 * two factories, and isDefined tells a real link from the empty placeholder.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;

public class DBLink implements Serializable {

  private static final long serialVersionUID = -3777824079661691081L;

  private final String name;
  private final int refreshRate;

  private DBLink(String name, int refreshRate) {
    this.name = name;
    this.refreshRate = refreshRate;
  }

  public static DBLink newEmptyInstance() {
    // Placeholder with a null name and a refresh rate of -1; isDefined returns false for it.
    return new DBLink(null, -1);
  }

  public static DBLink newInstance(String name, int refreshRate) {
    return new DBLink(name, refreshRate);
  }

  public String getName() {
    return name;
  }

  public int getRefreshRate() {
    return refreshRate;
  }

  /**
   * Checks only the name, so a named link with a negative rate still counts as defined.
   */
  public boolean isDefined() {
    return name != null;
  }

  @Override
  public String toString() {
    return "DBLink{"
        + "name='" + name + '\''
        + ", refreshRate=" + refreshRate
        + '}';
  }
}
