/*
 * Tracks fixup execution across database containers for one fixup stage chosen by the caller. Each
 * container entry keeps lists of running, finished and failed fixup names, moves names between
 * them as start, finish and execution-error events arrive, and derives its completed and total
 * counts from the list sizes. After each event the stage sums those counts over all containers and
 * turns them into a percentage. getJson and the JSON constructor carry the same per-container
 * counts and lists, so saved progress can be restored.
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos.stages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.utils.pojos.ProgressEvent;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEventType;
import oracle.upgrade.autoupgrade.utils.progress.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageFixupProgress extends StageProgress {

    /**
     * Keyed by container name in first-seen order; read and changed under this object's monitor.
     */
    protected final LinkedHashMap<String, StageFixupPDBProgress> pdbsProgress = new LinkedHashMap();
    /**
     * Sums over all containers, recomputed by update after each event and loaded as saved by the
     * JSON constructor.
     */
    private int totalFixups = 0;
    private int totalCompletedFixups = 0;

    public StageFixupProgress(UpgradeConfig config, Stage stage) {
        this.stage = stage;
        this.isCDB = config.isCdb();
    }

    public void consumeEvents(ProgressEvent event){
        // Events from any stage other than PREFIXUPS or POSTFIXUPS are dropped, whatever stage
        // this object was built with.
        if (event.getStage() != Stage.PREFIXUPS && event.getStage() != Stage.POSTFIXUPS)
            return;
        StageFixupPDBProgress pdb;
        synchronized (this) {
            // Same exact, upper-case, then lower-case lookup as the upgrade stage. An unmatched
            // name gets a fresh entry stored under the event's spelling.
            pdb = pdbsProgress.get(event.getConName());
            if (pdb == null) {
                pdb = pdbsProgress.get(event.getConName().toUpperCase(Locale.ENGLISH));
                if (pdb == null) {
                    pdb = pdbsProgress.get(event.getConName().toLowerCase(Locale.ENGLISH));
                }
                if (pdb == null) {
                    pdb = new StageFixupPDBProgress(event.getConName());
                    pdbsProgress.put(event.getConName(), pdb);
                }
            }
        }
        if (pdb != null) {
            // The entry returns text only for an execution error, and that text becomes the
            // stage's additionalInfo. The entry is updated under its own lock, after this object's
            // lock is released.
            String ret = pdb.consumeEvents(event);
            if (ret != null)
                additionalInfo = ret;
            this.update();
        }
    }

    /**
     * Restores stage fields and each container's counts and three name lists from the shape
     * getJson writes. succeededFixups and failedFixups are written but not read back, since the
     * lists carry the same information. Missing keys make the JSON API throw.
     */
    public StageFixupProgress(JsonObject jsonObject) throws Exception {

        this.stage = Stage.valueOf(jsonObject.getString("stage"));
        this.percentCompleted = jsonObject.getInt("percentCompleted");
        this.totalFixups = jsonObject.getInt("totalFixups");
        this.totalCompletedFixups = jsonObject.getInt("totalCompletedFixups");
        this.additionalInfo = jsonObject.getString("additionalInfo");
        this.lastUpdateTime = jsonObject.getString("lastUpdateTime");
        JsonArray jArray = jsonObject.getJsonArray("containers");
        for(int i=0; i<jArray.size();i++){
            JsonObject pdbStageObj = jArray.getJsonObject(i);
            String cName = pdbStageObj.getString("container");
            StageFixupPDBProgress pdbProgress = new StageFixupPDBProgress(cName);
            pdbProgress.totalFixups = pdbStageObj.getInt("totalFixups");
            pdbProgress.completedFixups = pdbStageObj.getInt("completedFixups");
            pdbProgress.runningFixups = new Vector<>();
            JsonArray array = pdbStageObj.getJsonArray("runningFixups");
            for(int j=0; j< array.size();j++){
                pdbProgress.runningFixups.add(array.getString(j));
            }

            pdbProgress.finishedFixups = new Vector<>();
            array = pdbStageObj.getJsonArray("finishedFixups");
            for(int j=0; j< array.size();j++) {
                pdbProgress.finishedFixups.add(array.getString(j));
            }

            pdbProgress.fixupsWithExecutionError = new Vector<>();
            array = pdbStageObj.getJsonArray("fixupsWithExecutionError");
            for(int j=0; j< array.size();j++) {
                pdbProgress.fixupsWithExecutionError.add(array.getString(j));
            }
            pdbProgress.additionalInfo = pdbStageObj.getString("additionalInfo");
            pdbProgress.lastUpdateTime = pdbStageObj.getString("lastUpdateTime");
            pdbsProgress.put(cName, pdbProgress);
        }

    }

    @Override
    public JsonObject getJson() {
        JsonObjectBuilder  builder = Json.createObjectBuilder();
        builder.add("stage", stage.name());
        builder.add("percentCompleted", getPercentCompleted());
        builder.add("totalFixups", totalFixups);
        builder.add("totalCompletedFixups", totalCompletedFixups);
        builder.add("additionalInfo", getAdditionalInfo());
        builder.add("lastUpdateTime", getLastUpdateTime());
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        synchronized (this) {
            for(StageFixupPDBProgress progress : pdbsProgress.values()){
                arrayBuilder.add( progress.getJson() );
            }
        }
        builder.add("containers", arrayBuilder.build());
        return builder.build();
    }

    private synchronized void update(){
        this.totalFixups  = 0;
        totalCompletedFixups = 0;
        for(StageFixupPDBProgress pdbProgress : pdbsProgress.values()){
            this.totalFixups = this.totalFixups + pdbProgress.getTotalFixups();
            totalCompletedFixups = totalCompletedFixups + pdbProgress.getCompletedFixups();
        }
        // Example: container A with 2 finished, 1 failed and 1 running gives 3 of 4, and container
        // B with 1 finished gives 1 of 1, so the result is 4*100/5 = 80. With no fixups the
        // previous percentage stays, which avoids division by zero.
        if (totalFixups != 0)
            this.percentCompleted = totalCompletedFixups*100/totalFixups;
    }


    class StageFixupPDBProgress {
        String container = "";
        /**
         * Starts at 1, but consumeEvents recomputes it from the lists on the first event, and the
         * JSON constructor overwrites it.
         */
        int totalFixups = 1;
        int completedFixups = 0;

        /**
         * A name is added once per start event, so repeated starts leave duplicates, and remove
         * takes out only the first occurrence.
         */
        Vector<String> runningFixups = new Vector<String>();
        Vector<String> finishedFixups = new Vector<String>();
        Vector<String> fixupsWithExecutionError = new Vector<String>();
        String additionalInfo = "";
        String lastUpdateTime = "";

        public StageFixupPDBProgress(String container) {
            this.container = container;
        }


        /**
         * Runs under the entry's own monitor. A finish for a name not in runningFixups is ignored,
         * while an execution error is recorded even without a start. Afterwards completed =
         * finished + failed and total = completed + running, so a running fixup counts toward the
         * total until it leaves the list.
         */
        protected synchronized String consumeEvents(ProgressEvent event){
            String checkName = event.getEventName();
            String ret = null;
            if (event.getEventType() == ProgressEventType.FIXUPSTART){
                runningFixups.add(checkName);
            } else if (event.getEventType() == ProgressEventType.FIXUPFINSH){
                if (runningFixups.indexOf(checkName) > -1){
                    runningFixups.remove(checkName);
                    finishedFixups.add(checkName);
                }
            } else if(event.getEventType() == ProgressEventType.FIXUPEXECUTIONERROR){
                if (runningFixups.indexOf(checkName) > -1){
                    runningFixups.remove(checkName);
                }
                fixupsWithExecutionError.add(checkName);
                if (event.getAditionalInfo() != null)
                    ret = String.join(",", event.getAditionalInfo());
            }
            this.completedFixups = finishedFixups.size() + fixupsWithExecutionError.size();
            this.totalFixups = this.completedFixups + runningFixups.size() ;
            // Any event carrying info replaces the entry's additionalInfo, joined with commas; the
            // time comes from the event, not the clock.
            if (event.getAditionalInfo() != null)
                this.additionalInfo = String.join(",", event.getAditionalInfo());
            this.lastUpdateTime = event.getUpdatedTime();
            return ret;
        }
        public String getContainer() {
            return container;
        }

        public int getTotalFixups() {
            return totalFixups;
        }

        public int getCompletedFixups() {
            return completedFixups;
        }

        public Vector<String> getRunningFixups() {
            return runningFixups;
        }

        public Vector<String> getFinishedFixups() {
            return finishedFixups;
        }

        public Vector<String> getFixupsWithExecutionError() {
            return fixupsWithExecutionError;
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
            builder.add("totalFixups", totalFixups);
            builder.add("completedFixups", getCompletedFixups());
            builder.add("succeededFixups", this.finishedFixups.size());
            builder.add("failedFixups", this.fixupsWithExecutionError.size());
            builder.add("additionalInfo", getAdditionalInfo());
            builder.add("lastUpdateTime", getLastUpdateTime());
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            // Each Vector is copied first. The copy takes a snapshot under the Vector's lock, so a
            // concurrent consumeEvents cannot disturb the loop.
            ArrayList<String> tempVec = new ArrayList(this.runningFixups);
            for(String runningFixup : tempVec){
                arrayBuilder.add( runningFixup );
            }
            builder.add("runningFixups", arrayBuilder.build());
            arrayBuilder = Json.createArrayBuilder();
            tempVec = new ArrayList(this.finishedFixups);
            for(String runningFixup : tempVec){
                arrayBuilder.add( runningFixup );
            }
            builder.add("finishedFixups", arrayBuilder.build());
            arrayBuilder = Json.createArrayBuilder();
            tempVec = new ArrayList(this.fixupsWithExecutionError);
            for(String runningFixup : tempVec){
                arrayBuilder.add( runningFixup );
            }
            builder.add("fixupsWithExecutionError", arrayBuilder.build());
            return builder.build();
        }
    }
}
