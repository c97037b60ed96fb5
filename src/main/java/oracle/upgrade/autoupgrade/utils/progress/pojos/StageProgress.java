package oracle.upgrade.autoupgrade.utils.progress.pojos;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.utils.pojos.ProgressEvent;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEventType;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressStatus;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Progress of a single stage, with the common events it received.
 * Stages that need more information derive from this class and consume their own events.
 */
public class StageProgress {

    /**
     * Stage
     */
    protected Stage stage;// getter only
    /**
     * int Percent Completed, each time a stage get progress events, it should initiate theses fields
     */
    protected int percentCompleted = 0;

    protected boolean isCDB = false;
    /**
     * additionalInfo, each time a stage get progress events, it should initiate theses fields
     */
    protected String additionalInfo = "";
    /**
     * lastUpdateTime, each time a stage get progress events, it should initiate theses fields
     */
    protected String lastUpdateTime = Utilities.getUtcDate();
    /**
     * events list
     */
    private final List<Event> events = new ArrayList<>();

    /**
     * boolean variable used to show if has any errors
     */
    private boolean hasError = false;

    /**
     * basic construtor
     */
    public StageProgress() {

    }

    public StageProgress(Stage st) {
        this.stage = st;
    }

    public StageProgress(
            JsonObject jsonObject) {
        this.stage = Stage.valueOf(jsonObject.getString("stage"));
        this.percentCompleted = Integer.parseInt(jsonObject.getString("percentCompleted"));
        this.additionalInfo = jsonObject.getString("additionalInfo");
        this.lastUpdateTime = jsonObject.getString("lastUpdateTime");
        JsonArray arr = jsonObject.getJsonArray("events");
        if (arr != null) {
            for (JsonObject ev : arr.getValuesAs(JsonObject.class)) {
                this.events.add(new Event(ev));
            }
        }
    }

    /**
     * simple inner class for event
     */
    class Event {

        private String eventName;
        private String eventValue;
        private String additionalInfo;
        private String lastUpdateTime;

        /**
         * Event
         * @param event
         */
        public Event(ProgressEvent event) {
            this.eventName = event.getEventName();
            this.eventValue = event.getEventValue();
            if (event.getAditionalInfo() != null) {
                this.additionalInfo = String.join(",", event.getAditionalInfo());
            } else {
                this.additionalInfo = "";
            }
            this.lastUpdateTime = event.getUpdatedTime();
        }

        private Event(JsonObject json) {
            this.eventName = json.getString("Name", "");
            this.eventValue = json.getString("value", "");
            this.additionalInfo = json.getString("additionalInfo", "");
            this.lastUpdateTime = json.getString("lastUpdateTime", "");
        }

        /**
         * getJson
         * @return JsonObject
         */
        public JsonObject getJson() {
            JsonObjectBuilder job = Json.createObjectBuilder();
            job.add("Name", this.eventName == null ? "" : this.eventName);
            job.add("value", this.eventValue == null ? "" : this.eventValue);
            job.add("additionalInfo", this.additionalInfo == null ? "" : this.additionalInfo);
            job.add("lastUpdateTime", this.lastUpdateTime);
            return job.build();
        }
    }

    /**
     * getStage
     *
     * @return Stage
     */
    public Stage getStage() {
        return this.stage;
    }

    /**
     * getPercentCompleted
     *
     * @return String
     */
    public String getPercentCompleted() {
        return new Integer(this.percentCompleted).toString();
    }

    /**
     * getAdditionalInfo
     *
     * @return String
     */
    public String getAdditionalInfo() {
        return this.additionalInfo;
    }

    /**
     * getLastUpdateTime
     *
     * @return String
     */
    public String getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    /**
     * consumeEvents
     *
     * @param event ProgressEvent
     */
    public void consumeEvents(ProgressEvent event) {

        this.lastUpdateTime = Utilities.getUtcDate();
        if (event.getEventType() == ProgressEventType.UPDATEPERCENTAGE) {
            this.setPercentCompleted(Integer.parseInt(event.getEventValue()));
        } else if (event.getEventType() == ProgressEventType.COMMONEVENT) {
            if (event.getEventValue().equalsIgnoreCase(ProgressStatus.ERROR.name()) || event.getEventValue().equalsIgnoreCase(ProgressStatus.ABORTED.name())) {
                this.hasError = true;
            }
            this.addEvent(new Event(event));
        } else {
            this.consumeExtraEvents(event);
        }
    }

    /**
     * @param event ProgressEvent
     */
    protected void consumeExtraEvents(ProgressEvent event) {
        // nothing to do here
    }

    // The two methods below are synchronized to avoid concurrent changes.

    /**
     * setPercentCompleted
     *
     * @param percentCompleted int
     */
    private synchronized void setPercentCompleted(int percentCompleted) {
        this.percentCompleted = percentCompleted;
    }

    /**
     * addEvent
     *
     * @param event Event
     */
    private synchronized void addEvent(Event event) {
        this.events.add(event);
    }

    /**
     * getJson
     *
     * @return JsonObject
     */
    public synchronized JsonObject getJson() {
        JsonObjectBuilder job = Json.createObjectBuilder();

        job.add("stage", this.getStage().name());
        job.add("percentCompleted", this.getPercentCompleted());
        job.add("additionalInfo", this.getAdditionalInfo());
        job.add("lastUpdateTime", this.getLastUpdateTime());
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

        for (Event event : this.events) {
            arrayBuilder.add(event.getJson());
        }

        job.add("events", arrayBuilder.build());
        return job.build();
    }
}
