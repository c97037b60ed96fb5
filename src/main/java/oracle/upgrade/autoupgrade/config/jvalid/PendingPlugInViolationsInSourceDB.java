/*
 * Fails when any listed PDB of a CDB has pending plug-in violations of type ERROR, for
 * configurations without cloned DBs that do not use unplugRelocate. PDB names are grouped by
 * Utilities.batches, and one query per group runs from CDB$ROOT against SYS.PDB_PLUG_IN_VIOLATIONS
 * joined with V$PDBS. Rows from all batches are collected. They are then turned into
 * "name|message" lines and appended, after a PPIV_M4 header, to both buffers. A SQLException is
 * rethrown as ConfigurationError instead of returning false.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * <p>
 * Checks the source database for pending plug in violations of type ERROR
 * </p>
 */
public class PendingPlugInViolationsInSourceDB implements Validable {

  private final Language lang = Language.getInstance();
  private final StringBuilder sb = new StringBuilder();
  private final StringBuilder sbEn = new StringBuilder();
  private final UpgLogger logger;

  private PendingPlugInViolationsInSourceDB(UpgLogger logger) {
    this.logger = logger;
  }

  public static PendingPlugInViolationsInSourceDB newInstance(final UpgLogger logger) {
    return new PendingPlugInViolationsInSourceDB(logger);
  }

  @Override
  public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
    return uc.getClonedDBs().isEmpty()
        && uc.getWorkOption() != WorkOption.unplugRelocate
        && uc.isCdb();
  }

  /**
   * Stop execution if one of the PDBs has pending plug in violations
   */
  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {

    // An empty PDB list passes without running any query.
    if (uc.getPdbList().isEmpty()) {
      return true;
    }
    // The SQL concatenates this separator between name and message, and the Java code splits on
    // it; as a regex its characters have no special meaning.
    final String delimiter = ":_:";

    // Utilities.batches is given a size of 10, and one query runs for each resulting batch.
    List<List<Container>> batches = Utilities.batches(uc.getPdbList(), 10).collect(Collectors.toList());
    logger.info("tBatches " + batches.size());
    logger.info("tPDBS " + uc.getPdbList().size());

    List<String> rows = new ArrayList<>();
    int cBatch = 0;
    for (final List<Container> batch : batches) {
      cBatch++;
      // Builds the IN list from quoted upper-case names, which matches the UPPER(A.NAME)
      // comparison in the query.
      String incList = batch.stream().map(this::enclose).collect(Collectors.joining(","));

      logger.info(lang.entxt("PPIV_M6", cBatch, incList));
      // NVL turns a null name or message into 'N/A', so every row carries both fields around the
      // separator.
      String query = "SELECT NVL(A.NAME,'N/A')||'" + delimiter + "'||NVL(A.MESSAGE,'N/A') FROM SYS.PDB_PLUG_IN_VIOLATIONS A "
          + "JOIN V$PDBS B ON (A.NAME=B.NAME) "
          + "WHERE STATUS = 'PENDING' AND TYPE = 'ERROR' AND UPPER(A.NAME) IN (" + incList + ");";

      logger.info(lang.entxt("PPIV_M1", uc.getSID()));

      ExecuteSql sql = ExecuteSql.smartExec(logger, uc, Stage.SETUP);
      try {
        rows.addAll(sql.quickSQL("CDB$ROOT", query, false));
      } catch (SQLException e) {
        logger.error(e.getMessage(), e);
        // isValidSetup declares no throws clause, so ConfigurationError is unchecked and escapes
        // to the caller.
        throw new ConfigurationError(e.getMessage());
      }
    }

    if (rows.size() == 0) {
      logger.info(lang.entxt("PPIV_M3", uc.getSID()));
      return true;
    }

    String conName;
    String message;
    StringBuilder details = new StringBuilder();

    logger.info(lang.entxt("PPIV_M2", rows.size(), uc.getSID()));
    for (String row : rows) {
      // Only the first two fields are used; if a message itself contains the separator, the text
      // after it is dropped.
      String[] parts = row.split(delimiter);
      conName = parts[0];
      message = parts[1];
      details.append(conName).append("|").append(message).append(Constants.NEW_LINE);
    }
    // Removes the final character, the end of the last appended NEW_LINE; rows is non-empty here,
    // so details is never empty.
    details.deleteCharAt(details.length() - 1);

    sbEn.append(lang.entxt("PPIV_M4", uc.getSID())).append(Constants.NEW_LINE)
        .append(details.toString()).append(Constants.NEW_LINE);

    sb.append(lang.txt("PPIV_M4", uc.getSID())).append(Constants.NEW_LINE)
        .append(details.toString()).append(Constants.NEW_LINE);

    return false;
  }

  private String enclose(final Container container) {
    // Upper-cases with the English locale and doubles single quotes, for example O'pdb becomes
    // 'O''PDB'.
    return "'" + container.getName().toUpperCase(Locale.ENGLISH).replace("'", "''") + "'";
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    return Optional.of(sb.toString());
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.of(sbEn.toString());
  }

  @Override
  public String validationSummary() {
    return lang.txt("PPIV_M5");
  }
}
