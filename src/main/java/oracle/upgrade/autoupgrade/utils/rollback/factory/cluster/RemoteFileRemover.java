/*
 * Deletes the file at the undo record's path on the cluster node the record names, as one rollback
 * action run through execute. An IOException from the remote delete is logged as a warning and not
 * rethrown, so execute always reaches the END log.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory.cluster;

import java.io.IOException;

import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * Remote File Remover
 *
 */
public class RemoteFileRemover implements Executable {

  private final Language lang = Language.getInstance();

  private final Undoable undo;

  private final UpgLogger logger;

  /**
   * RemoteFileRemover constructor
   *
   * @param undo   undo
   * @param logger logger
   */
  public RemoteFileRemover(Undoable undo, UpgLogger logger) {
    this.undo = undo;
    this.logger = logger;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    try {
      // The path is passed as text together with the node name, because the delete happens on that
      // node and not in the local file system.
      ClusterwareUtils.remoteDelete(
          undo.path().toString(),
          undo.node(),
          logger);
    } catch (IOException io) {
      // Swallowing the failure lets execute return normally, so the caller gets no sign that the
      // remote file may still exist.
      logger.warn(io.getMessage(), io);
    }
    logger.info(lang.entxt("END"));
  }
}
