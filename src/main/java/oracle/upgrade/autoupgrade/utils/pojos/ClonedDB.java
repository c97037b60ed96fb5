/*
 * Immutable, serializable record describing a database to be cloned: a name, an optional remote
 * database name, a copy option, a non-CDB flag and the DBLink used to reach the source. Values are
 * fixed in the constructor and only read back through getters and toString.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;

public class ClonedDB implements Serializable {

  private static final long serialVersionUID = 1730488966445033017L;
  private final String name;
  private final String remoteDbName;
  private final String targetPdbCopyOption;
  private final boolean isNonCDB;
  private final DBLink dbLink;

  /**
   * Parameter order differs from field order: isNonCDB and dbLink come before remoteDbName and
   * targetPdbCopyOption, so swapped string arguments still compile.
   */
  public ClonedDB(String name, boolean isNonCDB, DBLink dbLink, String remoteDbName, String targetPdbCopyOption) {
    this.name = name;
    this.isNonCDB = isNonCDB;
    this.dbLink = dbLink;
    this.remoteDbName = remoteDbName;
    this.targetPdbCopyOption = targetPdbCopyOption;
  }

  public String getName() {
    return name;
  }

  public boolean isNonCDB() {
    return isNonCDB;
  }

  public DBLink getDbLink() {
    return dbLink;
  }

  public String getRemoteDbName() {
    return remoteDbName;
  }

  public String getTargetPdbCopyOption() {
    return targetPdbCopyOption;
  }

  /**
   * Renders every field, calling DBLink.toString for the link part.
   */
  @Override
  public String toString() {
    return "ClonedDB{"
        + "name='" + name + '\''
        + ", remoteDbName='" + remoteDbName + '\''
        + ", targetPdbCopyOption='" + targetPdbCopyOption + '\''
        + ", isNonCDB=" + isNonCDB
        + ", dbLink=" + dbLink
        + '}';
  }
}
