/*
 * Immutable, serializable record of one database instance: its name, host and spfile. isLocalNode
 * matches it against a SID by instance name only.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;

public class Instance implements Serializable {

  private static final long serialVersionUID = 8883160694437146950L;
  private final String hostname;
  private final String instanceName;
  private final String spfile;

  /**
   * Takes instanceName first even though the fields start with hostname, so swapped strings still
   * compile.
   */
  public Instance(final String instanceName, final String hostname, final String spfile) {
    this.hostname = hostname;
    this.instanceName = instanceName;
    this.spfile = spfile;
  }

  public String getHostName() {
    return this.hostname;
  }

  public String getInstanceName() {
    return this.instanceName;
  }

  public String getSpfile() {
    return this.spfile;
  }

  /**
   * Case-insensitive match, so "ORCL1" equals "orcl1"; a null SID throws NullPointerException from
   * compareToIgnoreCase.
   */
  public boolean isLocalNode(final String oracleSID) {
    return this.instanceName.compareToIgnoreCase(oracleSID) == 0;
  }

  /**
   * Order is hostname, spfile, then instance name, separated by single spaces.
   */
  @Override
  public String toString() {
    return this.hostname + " " + this.spfile + " " + this.instanceName;
  }
}
