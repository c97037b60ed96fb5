/*
 * Serializable undo record for a block of text in a file, bounded by a start mark and an end mark,
 * which the UnMergable contract treats as data to take out of the file on rollback. It also
 * records the node holding the file, whether that node is remote, and an identifier for the
 * restore. The constructor is package-private, so code outside this package gets instances through
 * UndoFactory.
 */
package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The data needed to store the fragment of the file to remove
 * in a file so it can rollbacked
 */
public class FileDelta implements UnMergable {

    private static final long serialVersionUID = -5331470690234497112L;

    /**
     * the starting mark to remove.
     */
    private final String start;

    /**
     * the end mark where the removal stops.
     */
    private final String end;

    /**
     * the node of the affected file
     */
    private final String node;

    /**
     * A generic identifier for this restore
     */
    private final String fileId;

    /**
     * true if node is not local
     */
    private final boolean remote;

    /**
     * The local path of the affected file
     */
    private final String path;

    /**
     * constructor for the service.
     * @param start start mark
     * @param end end mark
     * @param path the path of the file
     */
    FileDelta(final String start, final String end,
              final boolean remote,
              final Path path, final String node, final String fileId) {
        this.start = start;
        this.end = end;
        // remote is passed separately from node; UndoFactory pairs false with node localhost and
        // true with a caller-given node.
        this.remote = remote;
        // The path is kept as a string because Path does not implement Serializable, and path()
        // rebuilds it; a null path throws NullPointerException here.
        this.path = path.toString();
        this.node = node;
        this.fileId = fileId;
    }

    /**
     * Returns the starting point of the removal
     * @return mark
     */
    @Override
    public String startMark() {
        return start;
    }

    /**
     * Returns the end mark
     * @return end mark
     */
    @Override
    public String endMark() {
        return end;
    }

    /**
     * Returns remote
     * @return remote
     */
    @Override
    public boolean isRemote() {
        return remote;
    }

    /**
     * Returns node
     * @return node
     */
    @Override
    public String node() {
        return node;
    }

    /**
     * Returns the path
     * @return path
     */
    @Override
    public Path path() {
        // A new Path object is built from the stored string on every call.
        return Paths.get(path);
    }

    /**
     * Returns file id
     * @return id
     */
    @Override
    public String fileId() {
        return fileId;
    }

    @Override
    public String toString() {
        // The marks are trimmed only for display; startMark and endMark return them unchanged,
        // including surrounding whitespace or line breaks.
        return "FileDelta{" +
                "start='" + start.trim() + '\'' +
                ", end='" + end.trim() + '\'' +
                ", node='" + node + '\'' +
                ", fileId='" + fileId + '\'' +
                ", remote=" + remote +
                ", path='" + path + '\'' +
                '}';
    }
}
