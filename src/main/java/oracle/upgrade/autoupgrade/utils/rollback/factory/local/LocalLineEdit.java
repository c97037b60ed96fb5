/*
 * Applies the undo record's change vector in place to the local file at its path, using
 * RollbackUtils.applyChangesVector.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory.local;

import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Editable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Local line edit
 *
 */
public class LocalLineEdit implements Executable {

  private final Language lang = Language.getInstance();

  private final Editable undo;

  private final UpgLogger logger;

  /**
   * LocalLineEdit constructor
   * @param undo undo
   * @param logger logger
   */
  public LocalLineEdit(Undoable undo, UpgLogger logger) {
    // Construction throws ClassCastException unless the record is Editable.
    this.undo = (Editable) undo;
    this.logger = logger;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    // edits are applied one at a time
    synchronized (LocalLineEdit.class) {
      // The lock is on LocalLineEdit.class, which is separate from the remote editor's lock, so a
      // local edit and a remote edit can overlap. Nothing is caught here, so a failure propagates
      // out of execute and END is not logged.
      RollbackUtils.applyChangesVector(
          undo.changeVector(),
          undo.path(),
          undo.type(),
          logger);
    }
    logger.info(lang.entxt("END"));
  }
}
