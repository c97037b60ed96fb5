package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.util.Map;

/**
 * Marking interface to add and remove a line
 */
public interface Editable extends Undoable {

    /**
     * first key is the added, value the removed
     * @return changes that the removal will do
     */
    Map<String, String> changeVector();

    /**
     * tells what is the type of change that will be done to
     * restore the file.
     * @return type of edit
     */
    EditType type();

}
