package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.io.Serializable;
import java.nio.file.Path;

/**
 * Marking interface for the different objects
 * that will help in rollback
 */
public interface Undoable extends Serializable {

    /**
     * returns is it remote
     * @return boolean
     */
    boolean isRemote();

    /**
     * returns the node
     * @return node
     */
    String node();

    /**
     * returns the path for restore
     * @return path
     */
    Path path();

    /**
     * returns the file id
     * @return fileId
     */
    String fileId();
}
