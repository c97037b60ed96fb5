/*
 * Deletes the local file at the undo record's path, first logging the record's file id and the
 * record itself. A missing file is not an error, and an IOException is only logged as a warning.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory.local;

import java.io.IOException;
import java.nio.file.Files;

import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Remove local file, given by the undo object
 *
 */
public class LocalFileRemover implements Executable {

  private final Language lang = Language.getInstance();

  private final Undoable undo;

  private final UpgLogger logger;

  /**
   * LocalFileRemover
   * @param undo undo
   * @param logger logger
   */
  public LocalFileRemover(Undoable undo, UpgLogger logger) {
    this.undo = undo;
    this.logger = logger;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    logger.info(undo.fileId());
    logger.info(undo.toString());
    try {
      // deleteIfExists returns false instead of throwing when the path is absent, so running the
      // rollback again does no harm; a non-empty directory would throw and be logged.
      Files.deleteIfExists(undo.path());
    } catch (IOException io) {
      logger.warn(io.getMessage(), io);
    }
    logger.info(lang.entxt("END"));
  }
}
