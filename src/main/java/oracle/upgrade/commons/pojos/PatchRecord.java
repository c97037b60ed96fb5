/*
 * Holds one serializable patch action whose fields are fixed at creation: when it happened, the
 * action and status text, a description and the numeric patch id. Instances come only from the
 * static factory. toString joins every field into one space-separated line, with a label before
 * each value.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

public class PatchRecord implements Serializable {
    private static final long serialVersionUID = 5982492123499108307L;

    private final LocalDateTime action_time;
    private final String action;
    private final String status;
    private final String description;
    private final int patch_id;

    private PatchRecord(LocalDateTime action_time, String action, String status, String description, int patch_id) {
        this.action_time = action_time;
        this.action = action;
        this.status = status;
        this.description = description;
        this.patch_id = patch_id;
    }

    /**
     * Passes its arguments unchanged to the private constructor and checks none of them, so null
     * time or text values are stored as given.
     */
    public static PatchRecord newInstance(LocalDateTime action_time, String action, String status, String description, int patch_id) {
        return new PatchRecord(action_time, action, status, description, patch_id);
    }


    public LocalDateTime getAction_time() {
        return action_time;
    }

    public String getAction() {
        return action;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public int getPatch_id() {
        return patch_id;
    }

    @Override
    public String toString() {
        return "patch_id " + patch_id + " action_time " + action_time + " action " + action + " status " + status + " description " + description;
    }
}
