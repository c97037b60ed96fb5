/*
 * Turns on fast deploy for a first-time UPGRADE run when every configured database is already open
 * in its source home. For each prefix in the builder map, it builds an execution environment from
 * the source home, SID and optional TNS and LDAP directories, then asks a Database for its status.
 * Only when the count of OPEN results equals the number of prefixes does it call setFastDeploy;
 * resumed runs and other modes go straight to nextLink.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class FastDeployEvaluation extends CLILink {

  private final Language lang = Language.getInstance();

  @Override
  public void process(SettingsGear cnf) {
    UpgLogger logger = cnf.getLogger();
    // ContextFinder sets the first-execution flag to false when it recovers jobs, so a resumed run
    // never re-evaluates fast deploy.
    if (cnf.getDeployMode() != DeployMode.UPGRADE || !cnf.isFirstExecution()) {
      logger.info(lang.entxt("SKIP", getClass().getName()));
      nextLink(cnf);
      return;
    }

    FileParser parser = cnf.getConfigFileParser();
    String globalTarget = parser.getOrDefault(ConfigParameters.targetHome.getGlobalKey(), "N/A");
    Map<String, DBStatus> prefixMap = new HashMap<>();
    for (String prefix : cnf.getBuilderMap().keySet()) {
      String sourceHome = parser.getOrDefault(ConfigParameters.sourceHome.getLocalKey(prefix), "N/A");
      // A per-prefix target home falls back to the global target, and to "N/A" when neither is
      // configured.
      String targetHome = parser.getOrDefault(ConfigParameters.targetHome.getLocalKey(prefix),
          globalTarget);
      // Skip entries whose source or target home is unknown, or where both homes are the same
      if (sourceHome.equals("N/A") || targetHome.equals("N/A") || sourceHome.equals(targetHome)) {
        continue;
      }
      String sid = parser.getPropertyValue(ConfigParameters.sid.getLocalKey(prefix));
      String tnsAdmin = parser.getPropertyValue(ConfigParameters.sourceTnsAdminDir.getLocalKey(prefix));
      String ldapAdmin = parser.getPropertyValue(ConfigParameters.sourceLdapAdminDir.getLocalKey(prefix));
      // The Oracle base is set to a single space, and SQL files go to the sql directory recorded
      // on cnf.
      ExecutionEnv.ExecutionEnvBuilder builder = new ExecutionEnv.ExecutionEnvBuilder(sourceHome).oracleSid(sid)
          .oracleBase(" ")
          .setEnvPath(cnf.getSqlFileDir());
      if (tnsAdmin != null) {
        builder.tnsAdmin(tnsAdmin);
      }
      if (ldapAdmin != null) {
        builder.ldapAdmin(ldapAdmin);
      }

      ExecuteSql sql = ExecuteSql.execNoConfig(builder.build(), logger, Collections.emptyList());
      Database db = Database.useCustomDB(logger, sql, Stage.SETUP);
      prefixMap.put(prefix, db.getDbStatus());
    }

    long dbsOpenInSource = prefixMap.values().stream()
        .filter(dbStatus -> dbStatus == DBStatus.OPEN)
        .count();

    // With no prefixes at all, the count 0 equals the size 0, so fast deploy is enabled.
    if (dbsOpenInSource == cnf.getBuilderMap().keySet().size()) {
      logger.info(lang.entxt("FDE_M1"));
      cnf.setFastDeploy();
    }
    nextLink(cnf);
  }

}
