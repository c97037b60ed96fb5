/*
 * Keeps the mutable state of one job for one database. It holds tracing state (stage, operation,
 * status), a 40-character display message, start, end and last-update times, GRP names per
 * container, a string context map, a cache of serialized objects, undo steps, and timing marks per
 * key. Marks work in pairs: addMark closes any open mark through setEndMark before opening a new
 * one, and currentMark tracks the open one. resetJobContext clears context, undo steps and marks
 * together.
 */
package oracle.upgrade.commons.pojos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoContainer;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class Job implements Serializable {

    private static final long serialVersionUID = 7565202860692147066L;
    private final int jobid;
    private final String dbname;
    private Stage stage = null;
    private Operation operation = null;
    private Status status = null;
    private String details = null;
    private String errorDetails = null;
    private String message = null;
    private LocalDateTime startTime = null;
    private LocalDateTime endTime = null;
    /**
     * Set at construction and moved forward only by pulse.
     */
    private LocalDateTime lastUpdate = LocalDateTime.now();
    private boolean monitor = false;
    /**
     * getGrpName looks keys up in upper case, so names stored under lower-case keys are not found
     * by it.
     */
    private final Map<String, String> grps = new HashMap<>();
    /**
     * ConcurrentHashMap rejects null keys and values, so adding a null value throws
     * NullPointerException.
     */
    private final Map<String, String> jobContext = new ConcurrentHashMap<>();
    private final UndoContainer undoContainer = new UndoContainer();
    /**
     * Objects are kept as serialized bytes, so each getFromCache returns a new copy; changing a
     * returned object does not change the cache.
     */
    private final Map<String, byte[]> jobCache = new ConcurrentHashMap<>();
    /**
     * Insertion order of keys is kept, which sets the order of getMarks and which matching key
     * getMark sees last.
     */
    private final Map<String, List<Mark>> marks = new LinkedHashMap<>();
    /**
     * Transient, so after deserialization it is null and setEndMark does nothing until a new
     * addMark.
     */
    private transient Mark currentMark = null;

    public final static String DATE_FORMAT = "yy/MM/dd HH:mm";
    private final static String PULSE_FORMAT = "HH:mm:ss";
    private final static String LOG_FORMAT = "yyyyMMdd";


    public Job(int jobid, String dbname) {
        this.jobid = jobid;
        this.dbname = dbname;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getOperationName() {
        // Throws NullPointerException if no operation has been set; getStatusName and getStageName
        // behave the same way.
        return this.operation.toString();
    }

    public Job setOperation(Operation operation) {
        this.operation = operation;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusName() {
        return this.status.toString();
    }

    public Job setStatus(Status status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public Job setMessage(String message) {
        // Line separators become spaces and the text is cut to 40 characters, so a 55-character
        // message keeps its first 40. A null message leaves the previous one in place. Only the
        // platform's own separator is replaced.
        int max = 40;
        if (message == null) return this;
        message = message.replace(System.lineSeparator(), " ");
        if (message.length() > max) message = message.substring(0,max);
        this.message = message;
        return this;
    }

    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }

    public String getFormattedLastUpdateTime() {
        // Gives hours, minutes and seconds only, with no date part.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(PULSE_FORMAT);
        return getLastUpdate().format(formatter);
    }

    public void pulse() {
        this.lastUpdate = LocalDateTime.now();
    }

    public String getFormattedStartTime() {
        // Gives "N/A" until a start time is set; getFormattedEndTime does the same for the end
        // time.
        if (this.getStartTime() == null) {
            return "N/A";
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_FORMAT);
        return this.getStartTime().format(formatter);
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public String getFormattedEndTime() {
        if (this.getEndTime() == null) {
            return "N/A";
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_FORMAT);
        return this.getEndTime().format(formatter);
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    public Job setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
        return this;
    }

    public int getJobId() {
        return jobid;
    }

    public String getDbname() {
        return dbname;
    }

    @Override
    public String toString() {
        return "Job{" +
                "jobid=" + jobid +
                ", dbname='" + dbname + '\'' +
                ", stage=" + stage +
                ", operation=" + operation +
                ", status=" + status +
                ", details='" + details + '\'' +
                ", errorDetails='" + errorDetails + '\'' +
                ", message='" + message + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", lastUpdate=" + lastUpdate +
                ", monitor=" + monitor +
                ", grps=" + grps +
                ", jobContext=" + jobContext +
                ", undoContainer=" + undoContainer +
                ", jobCache=" + jobCache +
                ", marks=" + marks +
                '}';
    }

    public Stage getStage() {
        return stage;
    }

    public String getStageName() {
        return this.stage.toString();
    }

    public Job setStage(Stage stage) {
        this.stage = stage;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    /**
     * Associate the GRP name to the current job
     *
     * @param container CDB$ROOT or dbName
     * @param grpName   grpName
     */
    public void addGrpName(String container,String grpName) {
        grps.put(container, grpName);
    }

    public void rmGrpName(String container) {
        grps.remove(container);
    }

    /**
     * The key depends on the work option: CDB$ROOT for a CDB under normal or proactive fixups,
     * otherwise the SID. unplugPlug always gives null, and any other option throws
     * IllegalArgumentException.
     */
    public String getGrpName(UpgradeConfig upgcfg) {
        WorkOption workOption = upgcfg.getWorkOption();
        String key;
        switch (workOption) {
            case normal:
            case proactiveFixups:
                key = (upgcfg.isCdb()) ? "CDB$ROOT" : upgcfg.getSID();
                break;
            case noncdb2pdb:
            case noncdb20:
            case sameverpdb:
                key = upgcfg.getSID();
                break;
            case unplugPlug:
                return null;
            default:
                throw new IllegalArgumentException(workOption.name());
        }

        // The key is upper-cased before lookup, so a SID "orcl" reads the entry stored under
        // "ORCL".
        return grps.get(key.toUpperCase());
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public boolean isMonitored() {
        return monitor;
    }

    public void setMonitored(boolean enable) {
        this.monitor = enable;
    }

    public Optional<String> getJobContext(String key) {
        return Utilities.getMapValue(jobContext, key);
    }

    public Optional<String> getJobContext(ContextValues key) {
        return getJobContext(key.name());
    }

    public void addJobContext(String key, String value) {
        jobContext.put(key, value);
    }

    public void addJobContext(ContextValues key, String value) {
        jobContext.put(key.name(), value);
    }

    public void saveToCache(String key, Object object) {
        // Null is rejected outright. An object that cannot be serialized makes writeObject throw,
        // and that IOException is rethrown as IllegalArgumentException. An existing entry under
        // the same key is replaced.
        if (object == null) throw new IllegalArgumentException();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(object);
            out.flush();
            jobCache.put(key, bos.toByteArray());
        } catch (IOException ioe) {
            throw new IllegalArgumentException(ioe.getMessage());
        }
    }

    public Optional<Object> getFromCache(String key) {
        // An absent key gives empty instead of an error. Bytes that no longer deserialize, for
        // example because a class is missing, raise IllegalArgumentException.
        if (!jobCache.containsKey(key)) return Optional.empty();
        ByteArrayInputStream bis = new ByteArrayInputStream(jobCache.get(key));
        try (ObjectInput in = new ObjectInputStream(bis)) {
            return Optional.of(in.readObject());
        } catch (IOException | ClassNotFoundException ioe) {
            throw new IllegalArgumentException(ioe.getMessage());
        }
    }

    public void rmFromCache(String key) {
        if (!jobCache.containsKey(key)) return;
        jobCache.remove(key);
    }

    public void removeJobContext(String key) {
        jobContext.remove(key);
    }

    public void removeJobContext(ContextValues key) {
        jobContext.remove(key.name());
    }

    public void resetJobContext() {
        // The cache, GRP names and any open mark stay as they are, so a later setEndMark can still
        // close the old open mark.
        jobContext.clear();
        undoContainer.undoActions().clear();
        marks.clear();
    }

    /**
     * @return a date in the format {@code yyyyMMdd} based on the startTime of this job;
     */
    public String getLogExtension() {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(LOG_FORMAT);
        // Throws NullPointerException if no start time has been set.
        return this.getStartTime().format(formatter);
    }

    public boolean containsKey(String key) {
        return jobContext.containsKey(key);
    }

    public Map<String, String> getFullContextTable() {
        // Returns the live map, so changes through it act directly on the job's context.
        return jobContext;
    }

    /**
     * @return a hash of the stage, status and operation of this job
     */
    public int monitorHashCode() {
        // Combines the three values with the usual multiply-by-31 step, so jobs with equal stage,
        // status and operation give the same number. All three must be set, or a
        // NullPointerException follows.
        int result = this.stage.hashCode();
        result = 31 * result + this.status.hashCode();
        result = 31 * result + this.operation.hashCode();
        return result;
    }

    public void addMark(Stage stage, String mapKey) {
        // Closing first means at most one mark is open at any time.
        setEndMark();
        final List<Mark> newList = new ArrayList<>();
        // Each key keeps its whole mark history as a list; a new mark is appended to it.
        final List<Mark> markList = marks.getOrDefault(mapKey, newList);
        currentMark = new Mark(stage);
        markList.add(currentMark);
        // since newList returned because entry is new
        // the list needs to be added after adding the first value
        // to avoid to add a list with no elements into the map.
        if (newList == markList) marks.put(mapKey, markList);
    }

    /**
     * <p>Finalize the mark operation. If there is no open Mark(in progress with no end time)
     * it does not perform any operation.</p>
     */
    public void setEndMark() {
        // Does nothing when no mark is open, or when the current one already has an end.
        if (currentMark == null || currentMark.getEnd().isPresent()) return;
        currentMark.setEnd();
        currentMark = null;
    }

    /**
     * <p>Return a list of mark associated with the job.</p>
     * <p>The list could be incomplete if there is an open mark(started without an end)</p>
     *
     * @return a list of marks
     */
    public List<Mark> getMarks() {
        // Gives only the latest mark of each key; for a key holding marks m1 then m2, only m2 is
        // returned.
        final List<Mark> finalMarks = new ArrayList<>();
        for (List<Mark> markList : marks.values()) {
            if (markList == null || markList.isEmpty()) continue;
            finalMarks.add(markList.get(markList.size() - 1));
        }
        return finalMarks;
    }

    public Optional<Mark> getMark(Stage stage) {
        Mark mark = null;
        for (Map.Entry<String, List<Mark>> entry : this.marks.entrySet()) {
            // Any key that starts with the stage's name matches. When several keys match, the last
            // one in insertion order wins, and its latest mark is returned.
            if (entry.getKey().startsWith(stage.name())) {
                final List<Mark> markList = entry.getValue();
                if (markList == null || markList.isEmpty()) continue;
                mark = markList.get(markList.size() - 1);
            }
        }
        return Optional.ofNullable(mark);
    }

    public void addUndoableStep(String instance, Undoable action) {
        this.undoContainer.addUndoAction(instance, action);
    }

    public UndoContainer getUndoContainer() {
        return this.undoContainer;
    }

}
