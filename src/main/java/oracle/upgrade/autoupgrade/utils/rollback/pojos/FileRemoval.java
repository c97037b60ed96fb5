/*
 * Serializable undo record naming a file to delete on rollback, with the node that holds it,
 * whether that node is remote, and an identifier for the restore. UndoFactory builds it with node
 * localhost and remote false for local files, or with a caller-given node and remote true.
 */
package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Container that will store the data to restore a file.
 */
public class FileRemoval implements Removable {

    private static final long serialVersionUID = 6497808126953754163L;

    /**
     * file location
     */
    private final String path;

    /**
     * remote file
     */
    private final boolean remote;

    /**
     * The node for restoring the data
     */
    private final String node;

    /**
     * A case sensible name to remember data an apply it
     */
    private final String fileId;

    /**
     * constructor
     *
     * @param path
     * @param remote
     */
    FileRemoval(final boolean remote, final Path path,
                final String node, final String fileId) {
        // Stored as a string because Path is not Serializable; a null path throws
        // NullPointerException here.
        this.path = path.toString();
        this.remote = remote;
        this.node = node;
        this.fileId = fileId;
    }

    /**
     * return is remote
     *
     * @return
     */
    @Override
    public boolean isRemote() {
        return this.remote;
    }

    /**
     * returns node
     *
     * @return node
     */
    @Override
    public String node() {
        return this.node;
    }

    /**
     * returns the path for restore
     *
     * @return path
     */
    @Override
    public Path path() {
        // Converts the stored string back to a new Path on each call.
        return Paths.get(this.path);
    }

    /**
     * returns the file id
     *
     * @return fileId
     */
    @Override
    public String fileId() {
        return fileId;
    }

    @Override
    public String toString() {
        return "FileRemoval{" +
                "path='" + path + '\'' +
                ", remote=" + remote +
                ", node='" + node + '\'' +
                ", fileId='" + fileId + '\'' +
                '}';
    }
}
