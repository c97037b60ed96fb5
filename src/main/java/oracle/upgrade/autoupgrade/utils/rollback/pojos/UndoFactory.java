/*
 * Static factory for every Undoable record this package defines; the constructors of FileDelta,
 * FileRemoval and LineReplace are package-private, so code outside the package goes through here.
 * Each kind has a local and a remote form. Local methods fix the node to localhost and remote to
 * false; remote methods take the node from the caller and set remote to true. The six line methods
 * all build LineReplace and differ only in the EditType they assign, so callers pick the edit by
 * method, not by argument. Results are typed as Undoable, ready for UndoContainer.addUndoAction.
 */
package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.nio.file.Path;
import java.util.Map;

/**
 * Factory class to create undo objects.
 */
public class UndoFactory {

    /**
     * private constructor for static access.
     */
    private UndoFactory() {

    }

    /**
     * Create an object to restore a local file.
     *
     * @param start     the start
     * @param end       the end.
     * @param file      local path restore
     * @param fileId    the id to be account for in restoration
     * @return local delta of a file
     */
    public static Undoable newLocalFileDelta(final String start,
                                             final String end,
                                             final Path file,
                                             final String fileId) {
        // For local deltas the node is always the literal localhost; the false flag is what
        // separates them from remote ones.
        return new FileDelta(start, end, false,
                file, "localhost", fileId);
    }

    /**
     * Create an object to restore a remote file.
     *
     * @param start     the start
     * @param end       the end.
     * @param file      local path restore
     * @param node      the node of the file
     * @param fileId    the id to be account for in restoration
     * @return remote delta of a file
     */
    public static Undoable newRemoteFileDelta(final String start,
                                              final String end,
                                              final Path file,
                                              final String node,
                                              final String fileId) {
        // The node string is stored as passed, with no check on its value.
        return new FileDelta(start, end, true,
                file, node, fileId);
    }

    /**
     * Creates an object to remove a local file on rollback.
     * @param file
     * @return
     */
    public static Undoable newLocalRemoval(final Path file,
                                           final String fileId) {
        // Uses the same localhost and false pairing as newLocalFileDelta, so all local records
        // share one node value.
        return new FileRemoval(false,
                file, "localhost", fileId);
    }

    /**
     * Creates an object to remove a file in a remote host on rollback.
     * @param file
     * @return
     */
    public static Undoable newRemoteRemoval(final Path file,
                                            final String node,
                                            final String fileId) {
        // FileRemoval takes the remote flag first, then path, node and id.
        return new FileRemoval(true, file, node, fileId);
    }

    /**
     * creates a rollback command to replace a local file
     * @param changeVector
     * @param path
     * @param fileId
     * @return
     */
    public static Undoable
    newLocalLineReplace(final Map<String, String> changeVector,
                        final Path path, final String fileId) {
        // REPLACE marks an edit that both removes and adds a line; the change vector is passed on
        // without copying.
        return new LineReplace(changeVector, path,
                "localhost", fileId, false,
                EditType.REPLACE);
    }

    /**
     * creates a rollback command to replace a remote file
     * @param changeVector
     * @param path
     * @param node
     * @param fileId
     * @return
     */
    public static Undoable
    newRemoteLineReplace(final Map<String, String> changeVector,
                        final Path path, final String node,
                        final String fileId) {
        // LineReplace takes the remote flag after node and fileId, unlike FileDelta and
        // FileRemoval, so argument order must be watched when adding factory methods.
        return new LineReplace(changeVector, path, node, fileId,
                true, EditType.REPLACE);
    }

    /**
     * creates a rollback command to add a line to a local file
     * @param changeVector
     * @param path
     * @param fileId
     * @return
     */
    public static Undoable
    newLocalLineAdd(final Map<String, String> changeVector,
                        final Path path, final String fileId) {
        // Same fields as the REPLACE methods; only the EditType, here ADD, differs.
        return new LineReplace(changeVector, path,
                "localhost", fileId, false, EditType.ADD);
    }

    /**
     * creates a rollback command to add a line to a remote file
     * @param changeVector
     * @param path
     * @param node
     * @param fileId
     * @return
     */
    public static Undoable
    newRemoteLineAdd(final Map<String, String> changeVector,
                     final Path path, final String node,
                     final String fileId) {
        // Remote add: the node comes from the caller and remote is true.
        return new LineReplace(changeVector, path, node, fileId,
                true, EditType.ADD);
    }

    /**
     * creates a rollback command to remove a line from a local file
     * @param changeVector
     * @param path
     * @param fileId
     * @return
     */
    public static Undoable
    newLocalLineRemove(final Map<String, String> changeVector,
                    final Path path, final String fileId) {
        // Local removal edit: node localhost, remote false, type REMOVE.
        return new LineReplace(changeVector, path, "localhost",
                fileId, false, EditType.REMOVE);
    }

    /**
     * creates a rollback command to remove a line from a remote file
     * @param changeVector
     * @param path
     * @param node
     * @param fileId
     * @return
     */
    public static Undoable
    newRemoteLineRemove(final Map<String, String> changeVector,
                        final Path path, final String node,
                        final String fileId) {
        // Remote removal edit with the caller's node; this is the last of the six line variants.
        return new LineReplace(changeVector, path, node, fileId,
                true, EditType.REMOVE);
    }

}
