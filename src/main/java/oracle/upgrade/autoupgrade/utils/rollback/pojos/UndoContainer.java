/*
 * Serializable collection of undo records grouped by instance name. addUndoAction appends to the
 * list for an instance and creates the list on first use, so each list keeps its records in the
 * order they were added. undoActions exposes the same map for reading during rollback.
 */
package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the undo actions of each instance.
 */
public class UndoContainer implements Serializable {

    private static final long serialVersionUID = 5366425240213348601L;

    /**
     * HashMap gives no fixed order between instances, while each list keeps insertion order.
     */
    private final Map<String, List<Undoable>> rollbackActions =
            new HashMap<>();

    /**
     * returns steps to do in a rollback.
     *
     * @return map of the steps for each instance
     */
    public Map<String, List<Undoable>> undoActions() {
        // Returns the live map, so changes made by callers alter this container.
        return this.rollbackActions;
    }

    /**
     * add one undo action
     *
     * @param instance name of the instance
     * @param action   the action to be done
     */
    public void addUndoAction(final String instance,
                              final Undoable action) {
        List<Undoable> undos;
        // The first action for an instance creates a new list; later actions reuse the existing
        // one.
        if (rollbackActions.containsKey(instance)) {
            undos = rollbackActions.get(instance);
        } else {
            undos = new ArrayList<>();
        }
        undos.add(action);
        // put is needed only for a new list; for an existing one it stores the same reference
        // again.
        rollbackActions.put(instance, undos);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<Undoable>> entry :
                rollbackActions.entrySet()) {
            sb.append("instance[").
                    append(entry.getKey()).
                    append("] undos[").
                    append(entry.getValue().size()).
                    append("],");
        }
        // Drops the trailing comma: instance A with 2 actions and B with 1 gives instance[A]
        // undos[2],instance[B] undos[1]; an empty container gives an empty string.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
}
