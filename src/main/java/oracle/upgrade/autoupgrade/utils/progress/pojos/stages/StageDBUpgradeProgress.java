/*
 * Keeps upgrade progress for each database container and a stage-wide percentage that is the
 * integer average of the containers' values. Progress events go through consumeEvents, which finds
 * or creates the container's entry under this object's lock, lets the entry apply the event, then
 * recomputes the average. The map keeps insertion order, so getJson lists containers in the order
 * they were first seen or loaded. The JSON constructor reads back the same container fields that
 * getJson writes.
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos.stages;

import java.util.LinkedHashMap;
import java.util.Locale;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.utils.pojos.ProgressEvent;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEventType;
import oracle.upgrade.autoupgrade.utils.progress.pojos.StageProgress;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageDBUpgradeProgress extends StageProgress {


    /**
     * Container name to its progress entry, read and changed under this object's monitor in
     * consumeEvents, getJson and update.
     */
    private LinkedHashMap<String, StageDBUpgradePDBProgress> pdbsProgress = new LinkedHashMap<>();
    public StageDBUpgradeProgress(UpgradeConfig config) {
        super(Stage.DBUPGRADE);
        this.isCDB = config.isCdb();
    }
    /**
     * Rebuilds the per-container entries from the "containers" array, and a missing or non-string
     * field makes the JSON API throw. Because getJson writes a null additionalInfo as "", a
     * reloaded entry holds "" rather than null.
     */
    public StageDBUpgradeProgress(JsonObject jsonObject) throws Exception {
        super(jsonObject);
        JsonArray jArray = jsonObject.getJsonArray("containers");
        for(int i=0; i<jArray.size();i++){
            JsonObject pdbStageObj = jArray.getJsonObject(i);
            String cName = pdbStageObj.getString("container");
            StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress(cName, pdbStageObj.getInt("percentCompleted"),
                    pdbStageObj.getString("additionalInfo"), pdbStageObj.getString("lastUpdateTime"));
            pdbsProgress.put(cName, pdbProgress);
        }
    }

    @Override
    public JsonObject getJson() {
        JsonObjectBuilder  builder = Json.createObjectBuilder();
        builder.add("stage", stage.name());
        builder.add("percentCompleted", getPercentCompleted());
        builder.add("additionalInfo", getAdditionalInfo());
        builder.add("lastUpdateTime", getLastUpdateTime());
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // Only the walk over the map is locked; the stage-level fields above are read without it.
        synchronized (this) {
            for(StageDBUpgradePDBProgress progress : pdbsProgress.values()){
                arrayBuilder.add( progress.getJson() );
            }
        }
        builder.add("containers", arrayBuilder.build());
        return builder.build();
    }

    public void consumeEvents(ProgressEvent event){
        StageDBUpgradePDBProgress pdb;
        synchronized (this) {
            // Lookup tries the exact name, then upper case, then lower case, so an event named
            // "Pdb1" finds an entry stored as "PDB1". An unmatched name gets a new entry at 0%
            // keyed by the event's own spelling.
            pdb = pdbsProgress.get(event.getConName());
            if (pdb == null) {
                pdb = pdbsProgress.get(event.getConName().toUpperCase(Locale.ENGLISH));
                if (pdb == null) {
                    pdb = pdbsProgress.get(event.getConName().toLowerCase(Locale.ENGLISH));
                }
                if (pdb == null){
                    pdb = new StageDBUpgradePDBProgress(event.getConName(), 0, null, Utilities.getUtcDate());
                    pdbsProgress.put(event.getConName(), pdb);
                }
            }
        }
        if (pdb != null) {
            // The entry's consumeEvents returns null, so the stage's additionalInfo keeps its
            // current value.
            String ret = pdb.consumeEvents(event);
            if (ret != null)
                additionalInfo = ret;
            update();
        }
    }

    private synchronized void update(){
        //just average the % from all the containers
        int percentCompleted = 0;
        for(StageDBUpgradePDBProgress pdbProgress : pdbsProgress.values()){
            percentCompleted = percentCompleted + pdbProgress.getPercentCompleted();
        }
        // Integer division truncates, so containers at 33 and 34 give 67/2 = 33. The map is not
        // empty here because consumeEvents has just found or added an entry.
        this.percentCompleted = percentCompleted/pdbsProgress.size();
    }

    class StageDBUpgradePDBProgress {
        private String container = "";
        private int percentCompleted = 0;
        private String additionalInfo = "";
        private String lastUpdateTime = "";

        public StageDBUpgradePDBProgress(String container, int percentCompleted, String additionalInfo, String lastUpdateTime) {
            this.container = container;
            this.percentCompleted = percentCompleted;
            this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;

        }
        /**
         * Sets both values and stamps the current UTC time from Utilities.
         */
        public void update(int percentCompleted, String additionalInfo){
            this.percentCompleted = percentCompleted;
            this.additionalInfo = additionalInfo;
            this.lastUpdateTime = Utilities.getUtcDate();
        }

        /**
         * Stamps the time for every event but changes percentage and text only for
         * UPDATEPERCENTAGE. That event's value must parse as an int or NumberFormatException is
         * thrown. The info words are joined with spaces, and missing info gives "".
         */
        public String consumeEvents(ProgressEvent event){
            lastUpdateTime = Utilities.getUtcDate();
            if (event.getEventType() == ProgressEventType.UPDATEPERCENTAGE){
                this.percentCompleted = Integer.parseInt(event.getEventValue());
                this.additionalInfo = String.join(" ",event.getAditionalInfo() == null ? new String[]{""} : event.getAditionalInfo());
            }
            return null;
        }

        public String getContainer() {
            return container;
        }

        public int getPercentCompleted() {
            return percentCompleted;
        }

        public String getAdditionalInfo() {
            return additionalInfo;
        }

        public String getLastUpdateTime() {
            return lastUpdateTime;
        }

        public JsonObject getJson(){
            JsonObjectBuilder  builder = Json.createObjectBuilder();
            builder.add("container", getContainer());
            builder.add("percentCompleted", getPercentCompleted());
            builder.add("additionalInfo", additionalInfo == null ? "" : additionalInfo);
            builder.add("lastUpdateTime", getLastUpdateTime());
            return builder.build();
        }
    }
}
