/*
 * Gathers the facts about one container, named by conName, that are used to report upgrade issues,
 * and returns them as a single MiscPdbInfo. call() runs its steps one after another on the
 * ExecuteSql, UpgradeConfig and logger it was given. It reads the block size, then uses Utilities
 * lookups for container id, time zone, log mode, read-only state and edition. It then takes the
 * patch level from the config, counts and groups invalid objects, and checks for encryption. As a
 * Callable it can be handed to an executor, and any SQLException or UpgException ends the task
 * with no partial result.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.PatchRecord;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
* This thread gets all the information which will be needed to be generate the upgrade errors
* for misc PDBs. The following information is fetched by this task.
* a) DB patch information
* b) Invalid object details
* c) DB Block Size
* d) Con ID
* e) timezone
* f) log mode
* g) is readonly value
* h) DB edition
* i) tde usage
*/
public class MiscPdbTask implements Callable<MiscPdbInfo> {
  final String conName;

  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final ExecuteSql sql;
  /**
   * Joined between owner and count in the grouping queries and then used to split each row again,
   * so it must not appear inside an owner name; String.split reads it as a regular expression.
   */
  private final String queryDelimiter;
  private final Language lang = Language.getInstance();

  MiscPdbTask(final String conName,
    final UpgradeConfig uc,
    final UpgLogger logger,
    final ExecuteSql sql,
    final String queryDelimiter) {
    this.conName = conName;
    this.uc = uc;
    this.logger = logger;
    this.sql = sql;
    this.queryDelimiter = queryDelimiter;
  }

  @Override
  public MiscPdbInfo call() throws SQLException, UpgException {
    // query the db block size
    final String blockSizeQuery = "SELECT value FROM sys.v$parameter WHERE name = 'db_block_size';";
    // Runs in conName's container, so this is that container's parameter, kept as the returned
    // text.
    String db_block_size = sql.simpleQuery(conName, blockSizeQuery);

    final String conId = Utilities.getConID(uc, logger, sql, conName);
    final String tz = Utilities.getTimeZone(logger, sql, conName);
    // Unlike the neighbouring lookups, log mode and edition are fetched without passing conName.
    String logMode = Utilities.getDBLogMode(logger, sql);
    String isReadOnly = Utilities.getDB_is_readonly(logger, sql, conName);
    String edition = Utilities.getDB_edition(logger, sql);

    final String db_patch_level_var = getDbPatchInfo();
    final invalid_objects_t invalidObjectDetails = getInvalidObjectDetails();
    final boolean tdeInUse = isTdeInUse(conName);

    return new MiscPdbInfo(conName, db_patch_level_var, invalidObjectDetails,
            db_block_size, conId, tz, logMode, isReadOnly, edition, tdeInUse);
  }

  private invalid_objects_t getInvalidObjectDetails() throws SQLException {
    // Get count of invalid Oracle objects
    final String oraQuery = "select count(*) from sys.dba_invalid_objects where oracle_maintained='Y';";
    final String oraResult = sql.simpleQueryNoError(conName, oraQuery);
    // A null result is counted as zero invalid objects, so the report still builds when the count
    // query fails.
    final int inv_ora_obj_cnt = oraResult != null ? Integer.parseInt(oraResult) : 0;
    // Get count of invalid User objects
    final String userQuery = "select count(*) from sys.dba_invalid_objects where oracle_maintained='N';";
    final String userResult =  sql.simpleQueryNoError(conName, userQuery);
    final int inv_usr_obj_cnt = userResult != null ? Integer.parseInt(userResult) : 0;
    // Get invalid Oracle objects categorized by owner
    final List<inv_objs_by_owner_t> inv_ora_objs_by_owners = new ArrayList<>();
    String oraGroupQuery = "select owner || '" + queryDelimiter +
            "' || count(*) from sys.dba_invalid_objects, sys.user$ u where owner = u.name and " +
            "bitand(u.spare1, 384) = 384 group by owner order by " +
            "owner;";
    // Each row is one string of owner, delimiter and count; with delimiter '#', the row "APP#3"
    // becomes owner APP with count 3.
    for (String row : sql.quickSQL(conName, oraGroupQuery)) {
      String[] columns = row.split(queryDelimiter);
      inv_ora_objs_by_owners.add(new inv_objs_by_owner_t(columns[0], Long.parseLong(columns[1])));
    }
    // Get invalid Non-Oracle objects categorized by owner
    final List<inv_objs_by_owner_t> inv_usr_objs_by_owners = new ArrayList<>();
    // Same query with the bitand test negated, so a joined owner lands in at most one of the two
    // lists.
    String userGroupQuery = "select owner || '" + queryDelimiter + "' || count(*) from " +
            "sys.dba_invalid_objects, sys.user$ u where owner = u.name and bitand(u.spare1, 384) " +
            "<> 384 group by owner order by owner;";
    for (String row : sql.quickSQL(conName, userGroupQuery)) {
      String[] columns = row.split(queryDelimiter);
      inv_usr_objs_by_owners.add(new inv_objs_by_owner_t(columns[0], Long.parseLong(columns[1])));
    }
    return new invalid_objects_t(
            inv_ora_obj_cnt,
            inv_usr_obj_cnt,
            inv_ora_objs_by_owners,
            inv_usr_objs_by_owners);
  }

  private String getDbPatchInfo() {
    logger.info(lang.entxt("START"));
    // Orders this container's patch records newest action time first and keeps the first
    // description; records at times 1 and 5 yield the one at 5, and no records yield the localized
    // UNKNOWN_ text.
    String db_patch_level_var = uc.getPatches()
            .values(conName)
            .stream()
            .sorted(Comparator.comparing(PatchRecord::getAction_time).reversed())
            .map(PatchRecord::getDescription)
            .findFirst()
            .orElse(lang.txt("UNKNOWN_"));
    logger.info(lang.entxt("CLR_DB_PATCH", conName, db_patch_level_var));
    logger.info(lang.entxt("END"));
    return db_patch_level_var;
  }

  private boolean isTdeInUse(String conName) throws SQLException {
    // One row holding the sum of three counts: tablespaces whose ENCRYPTED value is YES in any
    // case, encrypted columns, and ENC$ rows for the two listed owner numbers.
    String tdeQuery = String.join(" ",
            "SELECT (T1.A + T2.B + T3.C)",
            "    FROM   (SELECT count(*) A",
            "            FROM SYS.DBA_TABLESPACES",
            "            WHERE UPPER(ENCRYPTED) = 'YES') T1,",
            "           (SELECT count(*) B",
            "            FROM SYS.DBA_ENCRYPTED_COLUMNS) T2,",
            "           (SELECT count(*) C",
            "           FROM SYS.ENC$ WHERE OWNER# IN (100,101)) T3;");
    String tdeResult = sql.simpleQuery(conName, tdeQuery);
    // Any nonzero total, such as 0 + 2 + 0, reports encryption as in use; only a total of exactly
    // zero reports it unused.
    return Integer.parseInt(tdeResult) != 0;
  }
}
