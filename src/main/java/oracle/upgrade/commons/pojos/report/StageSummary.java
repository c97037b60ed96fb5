/*
 * Records one stage run: its timing, a success flag, general entries and a ConSummary per
 * container. Construction records the start time, endStage must be called once to record the end,
 * and elapsedTime reports minutes only when both are set.
 */
package oracle.upgrade.commons.pojos.report;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.commons.pojos.Container;

public class StageSummary implements Serializable {

    private static final long serialVersionUID = 2655597091532973116L;

    private boolean success = true;
    /**
     * LocalDateTime.MIN marks a time not yet recorded; startStage and endStage test against it to
     * allow one call each.
     */
    private LocalDateTime start = LocalDateTime.MIN;
    private LocalDateTime end = LocalDateTime.MIN;
    private final List<StageEntry> generalStageEntries = new ArrayList<>();
    private final Map<Container, ConSummary> conSummaryMap = new HashMap<>();

    public StageSummary() {
        startStage();
    }

    public List<StageEntry> getGeneralStageEntries() {
        return this.generalStageEntries;
    }

    public void addStageEntries(StageEntry stageEntry) {
        this.generalStageEntries.add(stageEntry);
    }

    public Optional<ConSummary> getContainerSummary(Container container) {
        if (this.conSummaryMap.containsKey(container)) {
            return Optional.of(conSummaryMap.get(container));
        }
        return Optional.empty();
    }

    /**
     * Replaces any summary already stored for the same container.
     */
    public void addConSummary(Container conn, ConSummary conSummary) {
        conSummaryMap.put(conn, conSummary);
    }

    public long elapsedTime() {
        // The fields hold a value equal to MIN until set.
        // The result is whole minutes, truncated: a start at 10:00:30 and end at 10:02:10 gives 1,
        // and -1 means the stage has not ended.
        if (!LocalDateTime.MIN.equals(start) && !LocalDateTime.MIN.equals(end)) {
            return start.until(end, ChronoUnit.MINUTES);
        }
        return -1L;
    }

    public void startStage() {
        // The constructor already calls this, so any later call throws.
        if (this.start != LocalDateTime.MIN) throw new IllegalStateException();
        this.start = LocalDateTime.now();
    }

    public void endStage() {
        if (!LocalDateTime.MIN.equals(this.end)) throw new IllegalStateException();
        this.end = LocalDateTime.now();
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setFailure() {
        if (this.success) this.success = false;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public LocalDateTime getEnd() {
        return end;
    }

}
