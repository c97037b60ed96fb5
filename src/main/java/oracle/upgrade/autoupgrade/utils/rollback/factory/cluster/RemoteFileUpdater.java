/*
 * Edits a file on a remote cluster node in three steps. It copies the file into a local temporary
 * file, runs RollbackUtils.rmLines on that copy with the undo record's start and end marks, and
 * copies the result back over the remote path. The constructor casts the Undoable to UnMergable,
 * so any other kind of record throws ClassCastException when the object is built.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory.cluster;

import java.io.File;
import java.nio.file.Files;

import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UnMergable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * Class to deal with witness list
 *
 */
public class RemoteFileUpdater implements Executable {

  private final Language lang = Language.getInstance();

  private final UnMergable undo;

  private final UpgLogger logger;

  /**
   * RemoteFileUpdater constructor
   *
   * @param undo   undo
   * @param logger logger
   */
  public RemoteFileUpdater(Undoable undo, UpgLogger logger) {
    this.undo = (UnMergable) undo;
    this.logger = logger;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    try {
      // The temp file gets a fresh unique name in the JVM's default temporary directory, so
      // parallel runs don't share a copy.
      File tempFile = File.createTempFile("autoupgrade-remote-temp", ".witness");
      try {
        ClusterwareUtils.copyFrom(
            undo.path().toString(),
            tempFile.toString(),
            undo.node(),
            logger);
        RollbackUtils.rmLines(
            undo.startMark(),
            undo.endMark(),
            tempFile.toPath(),
            logger);
        // This copy-back is reached only if the fetch and the edit both succeeded; an exception in
        // either skips it, so the remote file is not overwritten.
        ClusterwareUtils.copyTo(
            tempFile.toString(),
            undo.path().toString(),
            undo.node(),
            logger);
      } finally {
        // Runs whether the copy steps failed or not, so the local copy is never left behind.
        Files.deleteIfExists(tempFile.toPath());
      }
    } catch (Exception io) {
      logger.warn(io.getMessage(), io);
    }

    logger.info(lang.entxt("END"));
  }
}
