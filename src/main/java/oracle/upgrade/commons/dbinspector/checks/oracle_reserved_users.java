/*
 * Finds existing users and roles whose names become reserved between the source and target
 * versions, fails the check listing them, and can drop them. Both checkCode and fixUpCode start
 * from reservedUserRolesList, which builds a quoted SQL IN list from the engine's reserved names.
 * Both return early when that list is empty, so no query with an empty IN clause is ever sent. The
 * fixup issues every drop in one script through a single quickSQL call.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe",
          fixable = false,
          lastModified = "10/10/18")
public class oracle_reserved_users extends Check {

  public oracle_reserved_users(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  @SuppressWarnings("PMD.NPathComplexity")
  public Action checkCode(String oh, String conName) throws SQLException {
    StringBuilder sb = reservedUserRolesList();

    if (sb.length() == 0) {
      return Action.newJavaResult("SUCCESS");
    }

    String listUsers = sb.toString();
    // Only names whose spare1 bit 256 is clear are reported.
    String query =  "SELECT NAME from SYS.USER$ WHERE name in (" + listUsers +
                    ") and bitand(spare1, 256) = 0;";
    List<String> reservedUsersRoles = sql.quickSQL(conName, query);
    if (reservedUsersRoles.size() == 0) {
      return Action.newJavaResult("SUCCESS");
    }

    // Each name is bracketed and followed by a space. Rows A and B give "[A] [B] #" followed by
    // DB_VERSION_4_DOTS.
    String reservedUsersRolesStr = "";
    for (String rur: reservedUsersRoles) {
      reservedUsersRolesStr = reservedUsersRolesStr + "[" + rur + "] ";
    }
    return Action.newJavaResult(reservedUsersRolesStr + "#" +
                                  engine.val("DB_VERSION_4_DOTS"));
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
    StringBuilder sb = null;
    StringBuilder userAndRoles = null;
    String dropCode = null;

    if (run) {
      sb = reservedUserRolesList();

      if (sb.length() == 0) {
        return Action.newJavaFix();
      }

      String listUsers = sb.toString();
      String rollQuery = "SELECT NAME from SYS.USER$ WHERE name in (" + 
                         listUsers + ") AND type#=1;";

      userAndRoles = new StringBuilder();
      // In a CDB the script starts with the _oracle_script session setting, ahead of every drop.
      if (uc.isCdb()) {
        userAndRoles.append("alter session set \"_oracle_script\"=true;\n");
      }

      // Rows with type#=1 are dropped as users with CASCADE and rows with type#=0 as roles. User
      // drops come first in the script.
      List<String> reservedUsers = sql.quickSQL(conName, rollQuery);
      if (reservedUsers.size() > 0) {
        for (String user: reservedUsers) {
          userAndRoles.append("DROP USER ").append(user).append(" CASCADE")
                      .append(";").append(Constants.NEW_LINE);
        }
      }

      String userQuery = "SELECT NAME from SYS.USER$ WHERE name in (" +
                         listUsers + ") AND type#=0;";
      List<String> reservedRoles = sql.quickSQL(conName, userQuery);
      if (reservedRoles.size() > 0) {
        for (String role: reservedRoles) {
          userAndRoles.append("DROP ROLE ").append(role).append(";")
                      .append(Constants.NEW_LINE);
        }
      }

      // In a CDB the builder is never empty here because of the session line, so the script is
      // sent even when nothing is dropped.
      if (userAndRoles.length() != 0) {
        // remove the last character of the trailing line separator.
        userAndRoles.deleteCharAt(userAndRoles.length() - 1); 
        sql.quickSQL(conName, userAndRoles.toString());
      }
    }
    return Action.newJavaFix();
  }

  /**
   * Worked case: with source 12.2.0.1.0 and target 19.0.0.0.0, a name first reserved in 18.1.0.0.0
   * is listed, but one reserved in 12.1.0.1.0 or 20.1.0.0.0 is not. Two listed names A and B give
   * 'A','B'.
   */
  private StringBuilder reservedUserRolesList() throws SQLException {
    StringBuilder sb = new StringBuilder();
    for (String name: engine.getUsersRoles()) {
      String first_version_reserved = engine.getUserOrRoleVersion(name);
      String dbver = engine.val("DB_VERSION_4_DOTS");
      String highver = engine.val("C_ORACLE_HIGH_VERSION_4_DOTS");
      /*
      * A name is collected when it became reserved after the source database
      * version but no later than the target version; the quoted, comma
      * separated list is used to look up existing users and roles.
      */
      if (Utilities.cmpVersions(dbver, first_version_reserved) == -1 &&
          Utilities.cmpVersions(highver, first_version_reserved) >= 0 ) {
        sb.append("'");
        sb.append(name);
        sb.append("',");
      }
    }
    // The trailing comma after the last entry is removed. An empty builder is returned as is.
    if (sb.length() != 0) {
      sb.deleteCharAt(sb.length() - 1);
    }
    return sb;
  }
}
