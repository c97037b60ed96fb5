/*
 * Removes PDBs that have a refresh mode from the config's PDB list before processing. It applies
 * to CDBs with no cloned DBs, outside ANALYZE, and with a source version at least V122. One count
 * query per PDB checks dba_pdbs, and a count above zero removes the PDB with a warning on standard
 * error and in the log. A SQLException records RRP_MSG3 and stops, leaving earlier removals in
 * place.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Optional;

import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * <p>
 *  Removes refreshable PDBs from the list of PDBs to process
 * </p>
 */
public class RemoveRefreshablePdbs implements Validable {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  /**
   * Null unless a query fails, so the broken-rule getters return empty Optionals otherwise.
   */
  private String message = null;
  private String messageEN = null;

  private RemoveRefreshablePdbs(UpgLogger logger) {
    this.logger = logger;
  }

  public static RemoveRefreshablePdbs newInstance(final UpgLogger logger) {
    return new RemoveRefreshablePdbs(logger);
  }

  @Override
  public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
    return uc.getClonedDBs().isEmpty() && uc.isCdb() && depMode != DeployMode.ANALYZE 
             && Utilities.cmpVersions(uc.getSourceVersion(), Version.V122) >= 0;
  }

  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {

    final ExecuteSql sql = ExecuteSql.smartExec(logger, uc, Stage.SETUP);
    final Iterator<Container> iterator = uc.getPdbList().iterator();

    while (iterator.hasNext()) {
      final String pdbName = iterator.next().getName();

      try {

        // Single quotes are doubled so that the name stays one literal, for example O'PDB becomes
        // 'O''PDB'.
        String query = String.format(
                "select count(*) from dba_pdbs where pdb_name='%s' and REFRESH_MODE <> 'NONE';",
                pdbName.replace("'", "''"));
        // Any count above zero, meaning REFRESH_MODE differs from 'NONE', marks the PDB as
        // refreshable.
        boolean isRefreshablePdb = Integer.parseInt(sql.simpleQuery(query)) > 0;

        if (isRefreshablePdb) {
          StdUtil.errPrintln(lang.txt("RRP_MSG2", pdbName, depMode.name()));
          logger.warnBoth("RRP_MSG2", pdbName, depMode.name());
          // Removed through the iterator, so the walk continues and the config list keeps only the
          // non-refreshable PDBs.
          iterator.remove();
        } 
        
      } catch (SQLException e) {
        messageEN = lang.entxt("RRP_MSG3", pdbName, uc.getDbName());
        message = lang.txt("RRP_MSG3", pdbName, uc.getDbName());
        logger.error(messageEN, e);
        // PDBs after the failing one are not examined.
        return false;
      }
    }

    return true;
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    return Optional.ofNullable(message);
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.ofNullable(messageEN);
  }

  @Override
  public String validationSummary() {
    return lang.txt("RRP_MSG1");
  }
}
