/*
 * Walks the PDB list of a CDB and brings each PDB's open mode and status in line with what the
 * deploy mode expects. expectedOpenMode, getExpectedAction and getExpectedState all derive from
 * the depMode field, and subclasses reuse them together with the sb and enSb buffers. In FIXUPS,
 * POSTFIXUPS, DEPLOY and UPGRADE, mismatched PDBs are reopened. In the other modes they are
 * removed from uc.getPdbList() in place, so later consumers of the config see the trimmed list.
 * The check fails on the first database error, or when no PDB remains and the CDB root is not
 * included.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <p>
 *  Checks that the PDBs are open in the mode expected by the deploy mode
 * </p>
 *
 */
public class PDBsAreOpenInRightState implements Validable {

  protected final Language lang = Language.getInstance();
  protected final UpgLogger logger;
  /**
   * The buffers only grow; they are never cleared, so repeated isValidSetup calls on one instance
   * append further messages.
   */
  protected final StringBuilder sb = new StringBuilder();
  protected final StringBuilder enSb = new StringBuilder();
  protected final DeployMode depMode;

  /**
   * EXCLUDE drops mismatched PDBs from the config, while OPEN_IN_EXPECTED_MODE reopens them.
   */
  protected enum DBAction {
    EXCLUDE,
    OPEN_IN_EXPECTED_MODE
  }

  protected PDBsAreOpenInRightState(UpgLogger logger, DeployMode depMode) {
    this.depMode = depMode;
    this.logger = logger;
  }


  public static PDBsAreOpenInRightState newInstance(final UpgLogger logger, final DeployMode depMode) {
    return new PDBsAreOpenInRightState(logger, depMode);
  }


  @Override
  public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
    // Applies only to a CDB with no cloned DBs, outside UPGRADE.
    return uc.getClonedDBs().isEmpty() && uc.isCdb() && depMode != DeployMode.UPGRADE;
  }


  /**
   * Open PDBs. If not possible, exit
   */
  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
    logger.info(lang.entxt("START"));
    final DBStatus expectedState = this.getExpectedState(uc);
    final DBAction action = this.getExpectedAction();
    final List<DBOpenMode> expectedOpenMode = this.expectedOpenMode();

    final Database db = getDatabase(uc);

    logger.info(lang.entxt("PAOIR_M4", uc.getSID(), uc.getPdbList().toString()));
    // Iterator.remove lets PDBs be dropped from the config list while it is being walked.
    Iterator<Container> iterator = uc.getPdbList().iterator();
    while (iterator.hasNext()) {
      final Container container = iterator.next();

      try {
        DBOpenMode openMode = db.getDbOpenMode(container.getName());
        DBStatus status = db.getDbStatus(container.getName());

        // A PDB mismatches when its mode is outside the list or its status differs; for example,
        // in ANALYZE a READ_ONLY PDB with status OPEN matches.
        boolean isWrongExpectedState = !expectedOpenMode.contains(openMode) || status != expectedState;


        // Only the default (non-modifying) modes exclude PDBs; the removal is shown on the console
        // and logged.
        if (isWrongExpectedState && action == DBAction.EXCLUDE) {
          iterator.remove();
          StdUtil.println(lang.txt("JS_PDB_NOT_AVAILABLE", container.getName(), uc.getSID(), openMode));
          logger.warn(
              lang.entxt("JS_PDB_NOT_AVAILABLE", container.getName(), uc.getSID(), openMode),
              lang.txt("JS_PDB_NOT_AVAILABLE", container.getName(), uc.getSID(), openMode));
          continue;
        }

        // Open PDB
        if (expectedOpenMode.contains(openMode) || container.getName().equals("PDB$SEED")) {
          continue;
        }

        // Only OPEN_IN_EXPECTED_MODE modes get here, because in EXCLUDE modes every PDB either is
        // removed or already has an allowed mode. Their list is [READ_WRITE], so the new mode is
        // READ_WRITE.
        DBOpenMode newOpenMode = expectedOpenMode.get(0);
        logger.infoBoth("JS_25", container.getName(), openMode, newOpenMode);
        StdUtil.println(lang.txt("JS_25", container.getName(), openMode, newOpenMode));

        // OPEN_MIGRATE (UPGRADE, or DEPLOY with cloned DBs) opens the PDB for upgrade; otherwise
        // it is opened in newOpenMode.
        if (expectedState == DBStatus.OPEN_MIGRATE) {
          db.dbOpenPdbForUpgrade(container.getName());
        } else {
          db.dbOpenPDB(newOpenMode, container.getName());
        }

      } catch (AutoUpgException e) {
        // The first failure ends the walk: PDBs after this one are not examined, and PDBs already
        // removed stay removed.
        sb.append(lang.txt("PAOIR_M1", container.getName(), uc.getDbName()));
        enSb.append(lang.entxt("PAOIR_M1", container.getName(), uc.getDbName()));
        logger.error(e.getMessage(), e);
        return false;
      }
    }

    logger.info(lang.entxt("PAOIR_M5", uc.getSID(), uc.getPdbList().toString()));

    // If every PDB was excluded and the root is not part of the run, nothing remains to process,
    // so the check fails with PAOIR_M3.
    if (uc.getPdbList().size() == 0 && !uc.isIncludeCDBRoot()) {
      logger.warnBoth("PAOIR_M3", uc.getDbName(), expectedOpenMode.toString());
      sb.append(lang.txt("PAOIR_M3", uc.getDbName(), expectedOpenMode.toString()));
      enSb.append(lang.entxt("PAOIR_M3", uc.getDbName(), expectedOpenMode.toString()));
      return false;
    }

    logger.info(lang.entxt("END"));
    return true;
  }

  /**
   * Modes that modify the database accept only READ_WRITE; every other mode also accepts the two
   * read-only modes. Both returned lists are fixed-size.
   */
  protected List<DBOpenMode> expectedOpenMode() {
    List<DBOpenMode> expectedOpenMode;
    switch (depMode) {
      case FIXUPS:
      case POSTFIXUPS:
      case DEPLOY:
      case UPGRADE:
        expectedOpenMode = Collections.singletonList(DBOpenMode.READ_WRITE);
        break;

      default:
        expectedOpenMode = Arrays.asList(DBOpenMode.READ_ONLY, DBOpenMode.READ_ONLY_WITH_APPLY, DBOpenMode.READ_WRITE);
        break;
    }
    return expectedOpenMode;
  }

  /**
   * Uses the same mode split as expectedOpenMode, so the two always agree on which modes reopen
   * PDBs.
   */
  protected DBAction getExpectedAction() {
    DBAction action;
    switch (depMode) {
      case FIXUPS:
      case POSTFIXUPS:
      case DEPLOY:
      case UPGRADE:
        action = DBAction.OPEN_IN_EXPECTED_MODE;
        break;

      default:
        action = DBAction.EXCLUDE;
        break;
    }
    return action;
  }

  protected DBStatus getExpectedState(UpgradeConfig uc) {
    switch (depMode) {
      case DEPLOY:
        // In DEPLOY, an empty cloned-DB list means a normal OPEN; otherwise the databases are
        // expected in OPEN_MIGRATE.
        if (uc.getClonedDBs().size() == 0) {
          return DBStatus.OPEN;
        } else {
          return DBStatus.OPEN_MIGRATE;
        }
      case UPGRADE:
        return DBStatus.OPEN_MIGRATE;
      default:
        return DBStatus.OPEN;
    }
  }

  protected Database getDatabase(UpgradeConfig uc) {
    // Obtains the database handle for the SETUP stage; subclasses call it through this method as
    // well.
    return Database.useSmartDB(logger, uc, Stage.SETUP);
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    // Always present, even when the buffer is empty.
    return Optional.of(sb.toString());
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.of(enSb.toString());
  }

  @Override
  public String validationSummary() {
    return lang.txt("PAOIR_M2", depMode);
  }

}
