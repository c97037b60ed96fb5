/*
 * Tracks the precheck or postcheck stage of one job per container, keeping for each container the
 * names of checks that are running, finished, failed or could not be executed. Each event goes to
 * its container's record, which moves the check name between these lists and recounts its totals.
 * The stage then sums all containers into totalChecks, totalCompletedChecks and percentCompleted.
 * Containers are added as events name them, or restored from the JSON that getJson writes and the
 * JSON constructor reads back. The container map and the totals are guarded by the stage lock, and
 * each container's lists by that container's own lock.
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

/**
 * Progress of the precheck and postcheck stages, tracked per container.
 */
public class StageDBCheckProgress extends StageProgress {

    /**
     * Keyed by the container name as first seen in an event or in the saved JSON; insertion order
     * fixes the order of the containers array in getJson.
     */
    protected final LinkedHashMap<String, StagePrecheckPDBProgress> pdbsProgress = new LinkedHashMap<String, StagePrecheckPDBProgress>();
    /**
     * Sums over all containers, recomputed by update after each event.
     */
    private int totalChecks = 0;
    private int totalCompletedChecks = 0;

    /**
     * Constructor
     *
     * @param config
     * @param stage
     */
    public StageDBCheckProgress(UpgradeConfig config, Stage stage) {
        // The container map starts empty; a container appears only when its first event arrives.
        this.stage = stage;
        this.isCDB = config.isCdb();
    }

    /**
     * Constructor
     *
     * @param jsonObject JsonObject
     */
    public StageDBCheckProgress(
            JsonObject jsonObject) throws Exception {
        this.stage = Stage.valueOf(jsonObject.getString("stage"));
        // percentCompleted is saved as a string by getPercentCompleted, so it has to be parsed
        // back.
        this.percentCompleted = Integer.parseInt(jsonObject.getString("percentCompleted"));
        this.totalChecks = jsonObject.getInt("totalChecks");
        this.totalCompletedChecks = jsonObject.getInt("totalCompletedChecks");
        this.additionalInfo = jsonObject.getString("additionalInfo");
        this.lastUpdateTime = jsonObject.getString("lastUpdateTime");
        JsonArray containers = jsonObject.getJsonArray("containers");
        for (int i = 0; i < containers.size(); i++) {
            JsonObject container = containers.getJsonObject(i);
            String cName = container.getString("container");
            StagePrecheckPDBProgress pdbProgress = new StagePrecheckPDBProgress(cName);
            // Counters and lists are restored as saved, not recounted; succeededChecks and
            // failedChecks in the JSON are not read, because the getters derive them from these
            // values.
            pdbProgress.totalChecks = container.getInt("totalChecks");
            pdbProgress.completedChecks = container.getInt("completedChecks");
            pdbProgress.runningChecks = new Vector<String>();
            JsonArray array = container.getJsonArray("runningChecks");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.runningChecks.add(array.getString(j));
            }
            pdbProgress.finishedChecks = new Vector<String>();
            array = container.getJsonArray("finishedChecks");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.finishedChecks.add(array.getString(j));
            }
            pdbProgress.checksWithExecutionError = new Vector<String>();
            array = container.getJsonArray("checksWithExecutionError");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.checksWithExecutionError.add(array.getString(j));
            }
            pdbProgress.checksFailed = new Vector<String>();
            array = container.getJsonArray("checksFailed");
            for (int j = 0; j < array.size(); j++) {
                pdbProgress.checksFailed.add(array.getString(j));
            }
            pdbProgress.additionalInfo = container.getString("additionalInfo");
            pdbProgress.lastUpdateTime = container.getString("lastUpdateTime");
            this.pdbsProgress.put(cName, pdbProgress);
        }
    }

    /**
     * consumeEvents
     *
     * @param event ProgressEvent
     */
    @Override
    public void consumeEvents(ProgressEvent event) {
        // Events of other stages are dropped. Unlike the base class, this method neither refreshes
        // the stage lastUpdateTime nor keeps common or percentage events; the percentage comes
        // from the check counts instead.
        if (event.getStage() != Stage.PRECHECKS && event.getStage() != Stage.POSTCHECKS) {
            return;
        }
        StagePrecheckPDBProgress pdb;
        // The lookup and the insert run under the stage lock, so two events for a new container
        // cannot create two records.
        synchronized (this) {
            pdb = this.pdbsProgress.get(event.getConName());
            if (pdb == null) {
                // Tries the exact name, then upper case, then lower case, so "pdb1" from an event
                // finds a record stored as "PDB1"; a mixed-case key such as "Pdb1" is found only
                // by an exact match.
                pdb = this.pdbsProgress.get(event.getConName().toUpperCase(Locale.ENGLISH));
                if (pdb == null) {
                    pdb = this.pdbsProgress.get(event.getConName().toLowerCase(Locale.ENGLISH));
                }
                if (pdb == null) {
                    // With no match, a new record is stored under the name exactly as given.
                    pdb = new StagePrecheckPDBProgress(event.getConName());
                    this.pdbsProgress.put(event.getConName(), pdb);
                }
            }
        }
        if (pdb != null) {
            // The container call runs outside the stage lock and holds only the container's own
            // lock.
            String ret = pdb.consumeEvents(event);
            if (ret != null) {
                // Only an execution error that carries additional info returns non-null, so the
                // stage text shows the latest such info and otherwise stays unchanged.
                this.additionalInfo = ret;
            }

            // Recomputes the totals on every event that reaches a container, whether or not the
            // event changed anything.
            update();
        }
    }

    /**
     * getJson
     *
     * @return JsonObject
     */
    @Override
    public JsonObject getJson() {
        JsonObjectBuilder job = Json.createObjectBuilder();

        // Adds totalChecks and totalCompletedChecks to the base fields and writes containers in
        // place of the base events array; the JSON constructor reads these same keys.
        job.add("stage", this.stage.name());
        job.add("percentCompleted", this.getPercentCompleted());
        job.add("totalChecks", this.totalChecks);
        job.add("totalCompletedChecks", this.totalCompletedChecks);

        job.add("additionalInfo", this.getAdditionalInfo());
        job.add("lastUpdateTime", this.getLastUpdateTime());

        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // Takes the same stage lock as consumeEvents and update, so the container map is not
        // changed while it is walked.
        synchronized (this) {
            for (StagePrecheckPDBProgress progress : this.pdbsProgress.values()) {
                arrayBuilder.add(progress.getJson());
            }
        }
        job.add("containers", arrayBuilder.build());

        return job.build();
    }

    /**
     * Recomputes the totals and the percentage from all containers.
     */
    private synchronized void update() {
        int myTotalChecks = 0;
        int myTotalCompletedChecks = 0;
        // Example: containers with 4 and 6 checks, of which 2 and 3 are done, give 10 total, 5
        // completed and 50 percent.
        for (StagePrecheckPDBProgress pdbProgress : this.pdbsProgress.values()) {
            myTotalChecks += pdbProgress.totalChecks;
            myTotalCompletedChecks += pdbProgress.completedChecks;
        }
        this.totalChecks = myTotalChecks;
        this.totalCompletedChecks = myTotalCompletedChecks;
        // With no checks, such as before any container exists, the percentage keeps its last value
        // and no division by zero occurs.
        if (totalChecks != 0) {
            // Integer division truncates: 1 of 3 done gives 33.
            this.percentCompleted = this.totalCompletedChecks * 100 / this.totalChecks;
        }
    }

    /**
     * Per-container record; each event moves a check name between four lists, and the counters are
     * rebuilt from the list sizes afterwards.
     */
    class StagePrecheckPDBProgress {
        // Container like CDB$ROOT, pdb1,pdb2, ...
        String container = "";
        /**
         * Starts at 1 so a new container counts as unfinished work before its counts are known;
         * the first event replaces it with the real count.
         */
        int totalChecks = 1;
        int completedChecks = 0;
        // running prechecks
        private Vector<String> runningChecks = new Vector<String>();
        // normally precheck with information... successful and warning
        private Vector<String> finishedChecks = new Vector<String>();
        // checks that could not be executed
        private Vector<String> checksWithExecutionError = new Vector<String>();
        // checksfailed .... precheck did not pass.
        private Vector<String> checksFailed = new Vector<String>();
        /**
         * Holds the additional info of the latest event that carried any.
         */
        String additionalInfo = "";
        // date and time
        String lastUpdateTime = "";

        /**
         * StagePrecheckPDBProgress
         *
         * @param container
         */
        public StagePrecheckPDBProgress(String container) {
            this.container = container;
        }

        /**
         * consumeEvents
         *
         * @param event ProgressEvent
         * @return String
         */
        protected synchronized String consumeEvents(ProgressEvent event) {
            String checkName = event.getEventName();
            String ret = null;
            // CHECKSTART adds the name without checking for duplicates, so a check started twice
            // appears twice and needs two end events to clear.
            if (event.getEventType() == ProgressEventType.CHECKSTART) {
                //update started
                this.runningChecks.add(checkName);
            } else if (event.getEventType() == ProgressEventType.CHECKFINSH) {
                //update completed
                if (this.runningChecks.indexOf(checkName) > -1) {
                    // A finish for a check that is not in the running list is dropped and never
                    // counted as finished; Vector.remove takes out only the first copy of the
                    // name.
                    this.runningChecks.remove(checkName);
                    this.finishedChecks.add(checkName);
                }
            } else if (event.getEventType() == ProgressEventType.CHECKFAILED) {
                //update failed
                if (this.runningChecks.indexOf(checkName) > -1) {
                    this.runningChecks.remove(checkName);
                }
                // A failure is recorded even when no start was seen for that check.
                this.checksFailed.add(checkName);
            } else if (event.getEventType() == ProgressEventType.CHECKEXECUTIONERROR) {
                //update execution error
                if (this.runningChecks.indexOf(checkName) > -1) {
                    this.runningChecks.remove(checkName);
                }
                this.checksWithExecutionError.add(checkName);
                if (event.getAditionalInfo() != null) {
                    // Only this branch passes info up to the stage.
                    ret = String.join(",", event.getAditionalInfo());
                }
            }

            // Example: 5 finished, 1 failed and 2 with execution errors give 8 completed; with 3
            // still running, totalChecks becomes 11.
            this.completedChecks = this.finishedChecks.size()
                    + this.checksFailed.size()
                    + this.checksWithExecutionError.size();
            this.totalChecks = this.completedChecks + this.runningChecks.size();
            // Unlike ret, this keeps info from any event type, so the container text can change on
            // a plain start or finish.
            if (event.getAditionalInfo() != null) {
                this.additionalInfo = String.join(",", event.getAditionalInfo());
            }
            // The timestamp comes from the event, not from the clock.
            this.lastUpdateTime = event.getUpdatedTime();
            return ret;
        }

        /**
         * getContainer
         *
         * @return String
         */
        public String getContainer() {
            return container;
        }

        /**
         * getTotalChecks
         *
         * @return int
         */
        public int getTotalChecks() {
            return totalChecks;
        }

        /**
         * getCompletedChecks
         *
         * @return int
         */
        public int getCompletedChecks() {
            return this.completedChecks;
        }

        /**
         * getSucceededChecks
         *
         * @return int
         */
        public int getSucceededChecks() {
            // Counts every completed check that did not fail, so checks with execution errors
            // count as succeeded: 8 completed with 1 failed gives 7.
            return this.completedChecks - this.getFailedChecks();
        }

        /**
         * getFailedChecks
         *
         * @return int
         */
        public int getFailedChecks() {
            return this.checksFailed.size();
        }

        /**
         * getRunningChecks
         *
         * @return Vector<String>
         */
        public Vector<String> getRunningChecks() {
            // Returns the live Vector, not a copy, so changes made by a caller alter this record.
            return runningChecks;
        }

        /**
         * getFinishedChecks
         *
         * @return Vector<String>
         */
        public Vector<String> getFinishedChecks() {
            return finishedChecks;
        }

        /**
         * getChecksWithExecutionError
         *
         * @return Vector<String>
         */
        public Vector<String> getChecksWithExecutionError() {
            return checksWithExecutionError;
        }

        /**
         * getChecksFailed
         *
         * @return Vector<String>
         */
        public Vector<String> getChecksFailed() {
            return checksFailed;
        }

        /**
         * getAdditionalInfo
         *
         * @return String
         */
        public String getAdditionalInfo() {
            return additionalInfo;
        }

        /**
         * getLastUpdateTime
         *
         * @return String
         */
        public String getLastUpdateTime() {
            return lastUpdateTime;
        }

        /**
         * getJson
         *
         * @return JsonObject
         */
        public JsonObject getJson() {
            JsonObjectBuilder job = Json.createObjectBuilder();
            job.add("container", this.getContainer());
            job.add("totalChecks", this.totalChecks);
            job.add("completedChecks", this.getCompletedChecks());
            job.add("succeededChecks", this.getSucceededChecks());
            job.add("failedChecks", this.getFailedChecks());

            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            // Each Vector is copied first and the copy is walked, so the loop does not iterate the
            // live list while consumeEvents may be changing it.
            ArrayList<String> tempVec = new ArrayList<String>(this.runningChecks);
            for (String runningCheck : tempVec) {
                arrayBuilder.add(runningCheck);
            }
            job.add("runningChecks", arrayBuilder.build());

            arrayBuilder = Json.createArrayBuilder();
            tempVec = new ArrayList<String>(this.finishedChecks);
            for (String runningCheck : tempVec) {
                arrayBuilder.add(runningCheck);
            }
            job.add("finishedChecks", arrayBuilder.build());

            arrayBuilder = Json.createArrayBuilder();
            tempVec = new ArrayList<String>(this.checksWithExecutionError);
            for (String runningCheck : tempVec) {
                arrayBuilder.add(runningCheck);
            }
            job.add("checksWithExecutionError", arrayBuilder.build());

            arrayBuilder = Json.createArrayBuilder();
            tempVec = new ArrayList<String>(this.checksFailed);
            for (String runningCheck : tempVec) {
                arrayBuilder.add(runningCheck);
            }
            job.add("checksFailed", arrayBuilder.build());

            job.add("additionalInfo", this.getAdditionalInfo());
            job.add("lastUpdateTime", this.getLastUpdateTime());

            return job.build();
        }
    }
}
