/*
 * Runs RollbackUtils.rmLines in place on the local file at the undo record's path, with the
 * record's start and end marks, as one rollback action. No temporary copy is made.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory.local;

import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UnMergable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Class to deal with witness list
 *
 */
public class LocalFileUpdater implements Executable {

  private final Language lang = Language.getInstance();

  private final UnMergable undo;

  private final UpgLogger logger;

  /**
   * LocalFileUpdater constructor
   *
   * @param undo   undo
   * @param logger logger
   */
  public LocalFileUpdater(Undoable undo, UpgLogger logger) {
    // Construction throws ClassCastException unless the record is UnMergable.
    this.undo = (UnMergable) undo;
    this.logger = logger;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    try {
      RollbackUtils.rmLines(
          undo.startMark(),
          undo.endMark(),
          undo.path(),
          logger);
    } catch (Exception io) {
      logger.warn(io.getMessage(), io);
    }
    logger.info(lang.entxt("END"));
  }
}
