/*
 * Groups report entries by stage for one container, with stages kept in the order each first
 * received an entry, plus a success flag that starts true and can only be cleared.
 */
package oracle.upgrade.commons.pojos.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.pojos.tracing.Stage;

public class ConSummary implements Serializable {

    private static final long serialVersionUID = -6745970392259507037L;

    private boolean success = true;
    private final Map<Stage, List<StageEntry>> map = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setFailure() {
        this.success = false;
    }

    /**
     * Creates the stage's list on first use and then appends, so repeated calls for one stage
     * accumulate in call order.
     */
    public void addStageInfo(Stage stage, StageEntry stageEntry) {
        final List<StageEntry> entries;
        if (this.map.containsKey(stage)) {
            entries = this.map.get(stage);
        } else {
            entries = new ArrayList<>();
            this.map.put(stage, entries);
        }
        entries.add(stageEntry);
    }

    public Map<Stage, List<StageEntry>> getMap() {
        return map;
    }
}
