/*
 * Picks the local restore executor that fits the runtime type of an Undoable and runs it, between
 * START and END log lines. The undo object and logger given to the constructor are passed
 * unchanged to the chosen executor.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory;

import oracle.upgrade.autoupgrade.utils.rollback.factory.local.LocalFileRemover;
import oracle.upgrade.autoupgrade.utils.rollback.factory.local.LocalFileUpdater;
import oracle.upgrade.autoupgrade.utils.rollback.factory.local.LocalLineEdit;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Editable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Removable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UnMergable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class LocalExecutable implements Executable {
  private final Language lang = Language.getInstance();

  private final Undoable undo;
  private final UpgLogger logger;

  public LocalExecutable(Undoable undo, UpgLogger logger) {
    this.undo = undo;
    this.logger = logger;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    Executable executable;
    // Order decides overlaps: an UnMergable object goes to LocalFileUpdater even if it is also
    // Removable or Editable, and Removable is chosen before Editable.
    if (undo instanceof UnMergable) {
      executable = new LocalFileUpdater(undo, logger);
    } else if (undo instanceof Removable) {
      executable = new LocalFileRemover(undo, logger);
    } else if (undo instanceof Editable) {
      executable = new LocalLineEdit(undo, logger);
    } else {
      // Unsupported types throw with their class name; a null undo also lands here and fails with
      // NullPointerException from getClass().
      throw new IllegalArgumentException(undo.getClass().getName());
    }
    executable.execute();
    logger.info(lang.entxt("END"));
  }
}
