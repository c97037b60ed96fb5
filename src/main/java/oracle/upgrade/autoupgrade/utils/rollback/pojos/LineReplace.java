/*
 * Serializable undo record for a line-level edit to a file, carrying a change vector map and an
 * EditType of ADD, REMOVE or REPLACE. One class serves all three edit types; UndoFactory chooses
 * the type and sets node and remote for the local or remote case.
 */
package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class LineReplace implements Editable {

    private static final long serialVersionUID = -4288189641306252384L;

    /**
     * what is going to add, what will be removed
     */
    private final Map<String, String> changeVector;

    /**
     * _remote node for the file
     */
    private final String node;

    /**
     * id of the file
     */
    private final String fileId;

    /**
     * is the file remote
     */
    private final boolean remote;


    /**
     * The path to the file
     */
    private final String path;

    /**
     * what type of edit is needed.
     */
    private final EditType type;

    /**
     * constructor of the object
     * @param changeVector
     * @param path
     */
    LineReplace(final Map<String, String> changeVector,
                final Path path,
                final String node,
                final String fileId,
                boolean remote,
                EditType type) {
        // The map is kept by reference, so later changes by the caller show through
        // changeVector(), and it must be serializable at runtime for this object to serialize.
        this.changeVector = changeVector;
        this.node = node;
        // Path is converted to a string because Path is not Serializable; a null path fails here.
        this.path = path.toString();
        this.fileId = fileId;
        this.remote = remote;
        this.type = type;
    }

    @Override
    public Map<String, String> changeVector() {
        // Returns the map instance held by this object, not a copy.
        return this.changeVector;
    }

    @Override
    public EditType type() {
        return this.type;
    }

    @Override
    public boolean isRemote() {
        return this.remote;
    }

    @Override
    public String node() {
        return this.node;
    }

    @Override
    public Path path() {
        return Paths.get(this.path);
    }

    @Override
    public String fileId() {
        return this.fileId;
    }


    @Override
    public String toString() {
        // type.name() needs a non-null type; every UndoFactory method passes one of the three
        // constants.
        return "LineReplace{" +
                "changeVector=" + changeVector +
                ", node='" + node + '\'' +
                ", fileId='" + fileId + '\'' +
                ", remote=" + remote +
                ", path='" + path + '\'' +
                ", type=" + type.name() +
                '}';
    }
}
