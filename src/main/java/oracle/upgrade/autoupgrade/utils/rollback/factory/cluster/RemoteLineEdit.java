/*
 * Applies an undo record's change vector to a file on a remote cluster node. It fetches the file
 * into a local temp file, edits it with RollbackUtils.applyChangesVector, uploads the result to a
 * temp path on that node, and then has ClusterwareUtils.flushFileContent write it into the target
 * path. The whole sequence holds a lock on the class, so only one instance in this JVM runs a
 * remote edit at a time. Both temp files are removed in finally blocks, and IOExceptions are
 * logged as warnings instead of being thrown.
 */
package oracle.upgrade.autoupgrade.utils.rollback.factory.cluster;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import oracle.upgrade.autoupgrade.utils.rollback.RollbackUtils;
import oracle.upgrade.autoupgrade.utils.rollback.factory.Executable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Editable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * Will copy a remote file, edit it locally and send it back
 *
 */
public class RemoteLineEdit implements Executable {

  private final Language lang = Language.getInstance();

  private final Editable undo;

  private final UpgLogger logger;

  /**
   * RemoteLineEdit constructor
   *
   * @param undo   undo
   * @param logger logger
   */
  public RemoteLineEdit(Undoable undo, UpgLogger logger) {
    // Construction fails with ClassCastException unless the record is Editable.
    this.undo = (Editable) undo;
    this.logger = logger;
  }

  @Override
  public void execute() {
    logger.info(lang.entxt("START"));
    synchronized (RemoteLineEdit.class) {
      try {
        File localTempFile =
            File.createTempFile("autoupgrade-remote-temp", ".witness");
        logger.info(
            lang.entxt(
                "RLE_M1",
                undo.path().toString(),
                localTempFile.toString(),
                undo.node()));

        ClusterwareUtils.copyFrom(
            undo.path().toString(),
            localTempFile.toString(),
            undo.node(),
            logger);

        RollbackUtils.applyChangesVector(
            undo.changeVector(),
            localTempFile.toPath(),
            undo.type(),
            logger);

        try {
          logger.info(
              lang.entxt(
                  "RLE_M2",
                  undo.node()));

          String tempDirPath = ClusterwareUtils.getTempLocation(undo.node(), logger);
          // The remote temp name is the record's fileId inside the node's temp directory; for
          // example, temp dir /tmp and fileId abc give /tmp/abc. The separator comes from the
          // local machine's File.separator.
          String remoteTempFile = tempDirPath + File.separator + undo.fileId();

          try {
            logger.info(
                lang.entxt(
                    "RLE_M3",
                    localTempFile.toString(),
                    remoteTempFile,
                    undo.node()));
            ClusterwareUtils.copyTo(
                localTempFile.toString(),
                remoteTempFile,
                undo.node(),
                logger);
            ClusterwareUtils.flushFileContent(
                remoteTempFile,
                undo.path().toString(),
                undo.node(),
                logger);
          } finally {
            // Runs even if the upload or the flush failed, so the temp copy on the node is removed
            // either way; an IOException here replaces any earlier one and goes to the outer
            // catch.
            ClusterwareUtils.remoteDelete(
                remoteTempFile,
                undo.node(),
                logger);
          }
        } finally {
          // Removes the local copy after the remote work, whatever its outcome.
          Files.deleteIfExists(localTempFile.toPath());
        }
      } catch (IOException io) {
        logger.warn(io.getMessage(), io);
      }
      logger.info(lang.entxt("END"));
    }
  }
}
