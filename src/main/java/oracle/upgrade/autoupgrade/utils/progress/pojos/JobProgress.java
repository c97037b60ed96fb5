/*
 * Tracks the progress of one upgrade job as an ordered map of per-stage progress objects keyed by
 * stage name, and converts that state to and from JSON. The set of stages is chosen from the
 * deploy mode when the object is built from a config. In DEPLOY mode the map stays empty until a
 * SETJOBSTAGEQUEUE event fills it. Each other event is passed to the stage it names, and the job
 * total is then recomputed as the integer average of the stage percentages. getSummary joins the
 * stages with the start and end marks of the job registered under jobNo to report durations and
 * completion.
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEvent;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEventType;
import oracle.upgrade.autoupgrade.utils.progress.pojos.stages.StageDBCheckProgress;
import oracle.upgrade.autoupgrade.utils.progress.pojos.stages.StageDBUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.progress.pojos.stages.StageFixupProgress;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Mark;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class JobProgress {
    private final Language lang = Language.getInstance();

    private String sid = "";

    private int jobNo = -1;

    private boolean isCdb = false;

    private int totalPercentCompleted = 0;

    /**
     * For a CDB this is the PDB list size plus one, so three PDBs give 4; a non-CDB always gives
     * 1.
     */
    private int totalContainers = 0;

    private int totalStages = 0;

    private String additionalInfo = "";

    private String lastUpdateTime = "";

    /**
     * LinkedHashMap keeps insertion order, so stages appear in the JSON and in the summary in the
     * order they were added.
     */
    private Map<String, StageProgress> stageProgress = new LinkedHashMap<>();

    private UpgradeConfig config = null;

    public JobProgress (UpgradeConfig config) {
        this.config = config;
        this.sid = config.getSID();
        this.totalPercentCompleted = 0;
        this.isCdb = config.isCdb();
        // Only a CDB counts its PDB list; for a non-CDB the PDB list is not read.
        if (this.isCdb) {
            this.totalContainers = config.getPdbList().size() + 1;
        } else {
            this.totalContainers = 1;
        }
        // Each mode puts its own fixed stages. DEPLOY, or any mode not listed here, leaves the map
        // empty, so totalStages is 0 until createDeployStageProgress runs.
        DeployMode deployMode = Settings.getInstance().getDepMode();
        if (deployMode == DeployMode.ANALYZE) {
            stageProgress.put(Stage.PRECHECKS.name(),
                    new StageDBCheckProgress(config, Stage.PRECHECKS));
        } else if (deployMode == DeployMode.FIXUPS) {
            stageProgress.put(Stage.PRECHECKS.name(),
                    new StageDBCheckProgress(config, Stage.PRECHECKS));
            stageProgress.put(Stage.PREFIXUPS.name(),
                    new StageFixupProgress(config, Stage.PREFIXUPS));
        } else if (deployMode == DeployMode.POSTFIXUPS) {
            stageProgress.put(Stage.POSTCHECKS.name(),
                    new StageDBCheckProgress(config, Stage.POSTCHECKS));
            stageProgress.put(Stage.POSTFIXUPS.name(),
                    new StageFixupProgress(config, Stage.POSTFIXUPS));
        } else if (deployMode == DeployMode.UPGRADE) {
            stageProgress.put(Stage.DBUPGRADE.name(),
                    new StageDBUpgradeProgress(config));
            
            stageProgress.put(Stage.POSTCHECKS.name(),
                    new StageDBCheckProgress(config, Stage.POSTCHECKS));

            stageProgress.put(Stage.POSTFIXUPS.name(),
                    new StageFixupProgress(config, Stage.POSTFIXUPS));
        } else if (deployMode == DeployMode.DEPLOY) {
        }
        // Cached because update divides by it. Events reach update only when a stage exists, so
        // the divisor is at least 1 there.
        totalStages = stageProgress.size();
    }

    /**
     * Builds the stage map from a list of stage names, and does so only once. If any stage already
     * exists, from the constructor or an earlier call, it logs and returns without changes. A
     * repeated name overwrites the same key, so totalStages counts distinct stages.
     */
    private void createDeployStageProgress(String[] stageList, UpgLogger logger) {
        logger.info("######" + String.join(",", stageList));
        if (stageProgress.size() > 0) {
            logger.info("###### was done, return");
            return;
        }
        for (int i = 0; i < stageList.length; i++) {
            // Names are upper-cased first, so "dbupgrade" matches DBUPGRADE. A name that is not a
            // Stage constant makes valueOf throw IllegalArgumentException.
            Stage stage = Stage.valueOf(stageList[i].toUpperCase());
            switch (stage) {
                case GRP:
                    stageProgress.put(Stage.GRP.name(), new StageProgress(Stage.GRP));
                    break;
                case PREUPGRADE:
                    stageProgress.put(Stage.PREUPGRADE.name(), new StageProgress(Stage.PREUPGRADE));
                    break;
                case PRECHECKS:
                    stageProgress.put(Stage.PRECHECKS.name(),
                            new StageDBCheckProgress(config, Stage.PRECHECKS));
                    break;
                case PREFIXUPS:
                    stageProgress.put(Stage.PREFIXUPS.name(),
                            new StageFixupProgress(config, Stage.PREFIXUPS));
                    break;
                case DRAIN:
                    stageProgress.put(Stage.DRAIN.name(), new StageProgress(Stage.DRAIN));
                    break;
                case DBUPGRADE:
                    stageProgress.put(Stage.DBUPGRADE.name(),
                            new StageDBUpgradeProgress(config));
                    break;
                case POSTCHECKS:
                    stageProgress.put(Stage.POSTCHECKS.name(),
                            new StageDBCheckProgress(config, Stage.POSTCHECKS));
                    break;
                case POSTFIXUPS:
                    stageProgress.put(Stage.POSTFIXUPS.name(),
                            new StageFixupProgress(config, Stage.POSTFIXUPS));
                    break;
                case POSTUPGRADE:
                    stageProgress.put(Stage.POSTUPGRADE.name(), new StageProgress(Stage.POSTUPGRADE));
                    break;
                case NONCDBTOPDB:
                    stageProgress.put(Stage.NONCDBTOPDB.name(), new StageProgress(Stage.NONCDBTOPDB));
                    break;
                // Stage constants not handled above are skipped and do not count toward
                // totalStages.
                default:
                    break;
            }
        }
        totalStages = stageProgress.size();
    }

    /**
     * Restores a job from the keys that getJson writes, except "summary", which is recomputed on
     * demand. config stays null here. The javax.json getters throw when a key is missing.
     */
    public JobProgress (JsonObject jobProgress) throws Exception {
        this.sid = jobProgress.getString("sid");
        this.jobNo = jobProgress.getInt("jobNo");
        this.isCdb = jobProgress.getBoolean("isCDB");
        this.totalPercentCompleted = jobProgress.getInt("totalPercentCompleted");
        this.totalContainers = jobProgress.getInt("totalContainers");
        this.totalStages = jobProgress.getInt("totalStages");
        this.additionalInfo = jobProgress.getString("additionalInfo");
        this.lastUpdateTime = jobProgress.getString("lastUpdateTime");

        JsonArray stages = jobProgress.getJsonArray("stages");

        for (int i = 0; i < stages.size(); i++) {
            JsonObject json = stages.getJsonObject(i);
            String stageName = json.getString("stage");
            // Each stage is rebuilt with the same class the config-based path uses, so every stage
            // reads the JSON shape its own class wrote.
            Stage stage = Stage.valueOf(stageName.toUpperCase());
            switch (stage) {
                case GRP:
                case PREUPGRADE:
                case DRAIN:
                case POSTUPGRADE:
                case NONCDBTOPDB:
                    stageProgress.put(stage.name(), new StageProgress(json));
                    break;
                case PRECHECKS:
                case POSTCHECKS:
                    stageProgress.put(stage.name(), new StageDBCheckProgress(json));
                    break;
                case PREFIXUPS:
                case POSTFIXUPS:
                    stageProgress.put(stage.name(), new StageFixupProgress(json));
                    break;
                case DBUPGRADE:
                    stageProgress.put(stage.name(), new StageDBUpgradeProgress(json));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by Progress for each event whose SID matches this job. lastUpdateTime is stamped for
     * every event, including those that match no stage.
     */
    protected void consumeEvents (ProgressEvent event) {
        lastUpdateTime = Utilities.getUtcDate();

        // First check if this event is the request to indicate all the jobs stage
        if (event.getEventType() == ProgressEventType.SETJOBSTAGEQUEUE) {
            // For this event type the stage names travel in the event's additional-info array. No
            // percent is computed because no stage has progressed yet.
            createDeployStageProgress(event.getAditionalInfo(), event.getLogger());
            return;
        }

        // An event for a stage that is not in the map is dropped, and the total percent stays
        // unchanged.
        StageProgress progress = stageProgress.get(event.getStage().name());
        if (progress != null) {
            progress.consumeEvents(event);
            //After consuming the event, we need to update the values.
            update();
        }
    }

    /**
     * The total is the truncating integer average of the stage percentages. Stages at 100, 50 and
     * 0 give 150/3 = 50, and stages at 100, 100 and 99 give 299/3 = 99. Progress counts a job as
     * finished only at exactly 100.
     */
    private void update () {
        // This local shadows the field, so the partial sum is never stored. Only the final average
        // is written, through the synchronized setter.
        int totalPercentCompleted = 0;
        for (StageProgress stageProgress: stageProgress.values()) {
            totalPercentCompleted += stageProgress.percentCompleted;
        }
        updateTotalPercentCompleted(totalPercentCompleted / totalStages);
    }

    private synchronized void updateTotalPercentCompleted (int totalPercentCompleted) {
        this.totalPercentCompleted = totalPercentCompleted;
    }

    public void setJobNo (int jobNo) {
        this.jobNo = jobNo;
    }

    public int getJobNo () {
        return jobNo;
    }

    public int getTotalPercentCompleted() {
        return totalPercentCompleted;
    }

    public StageProgress getStageProgress(String stageName) {
        return stageProgress.get(stageName);
    }

    /**
     * Writes the scalar fields, then a stages array in map order, then a summary array that
     * getSummary rebuilds on every call.
     */
    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("sid", sid);
        builder.add("jobNo", jobNo);
        builder.add("isCDB", isCdb);
        builder.add("totalPercentCompleted", totalPercentCompleted);
        builder.add("totalContainers", totalContainers);
        builder.add("totalStages", totalStages);
        builder.add("additionalInfo", additionalInfo);
        builder.add("lastUpdateTime", lastUpdateTime);

        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (StageProgress progress: stageProgress.values()) {
            arrayBuilder.add(progress.getJson());
        }
        builder.add("stages", arrayBuilder.build());

        arrayBuilder = Json.createArrayBuilder();
        for (Summary summary: getSummary()) {
            arrayBuilder.add(summary.getJson());
        }
        builder.add("summary", arrayBuilder.build());
        return builder.build();
    }

    /**
     * One summary row per stage. complete starts as the localized "NO" text and becomes "YES" only
     * when the stage's mark has an end time. duration stays null until set.
     */
    class Summary {
        public String stage = null;
        public String duration = null;
        public String complete = lang.entxt("NO");

        public void setStage (Stage name) {
            this.stage = name.name();
        }
        public String getStage() {
            return stage;
        }
        public void setComplete (String complete) {
            this.complete =complete;
        }
        public String getComplete() {
            return complete;
        }
        public void setDuration (String duration) {
            this.duration = duration;
        }
        public String getDuration () {
            return duration;
        }
        public JsonObject getJson() {
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("stage", stage);
            builder.add("complete", complete);
            builder.add("duration", duration);
            return builder.build();
        }
    }

    /**
     * The job is looked up by jobNo on every pass, and the lookup does not depend on the stage. If
     * no job is registered, the list comes back as it stands, which is empty on the first pass. A
     * stage with no mark, or with a mark that has no start time, is left out of the list.
     */
    public ArrayList<Summary> getSummary () {
        ArrayList<Summary> ret = new ArrayList<Summary>();

        for (StageProgress progress: stageProgress.values()) {
            Summary summary = new Summary();
            Stage stage = progress.getStage();
            summary.setStage(stage);
            Job job = AutoUpgMain.jobsTable.get(jobNo);
            if ( job == null ) {
                return ret;
            }
            Optional<Mark> mark = job.getMark(stage);
            if (!mark.isPresent()) {
                continue;
            }
            Optional<LocalDateTime> startTime = mark.get().getStart();
            Optional<LocalDateTime> endTime = mark.get().getEnd();
            if (startTime.isPresent()) {
                if (endTime.isPresent()) {
                    summary.setComplete(lang.entxt("YES"));
                }
                // A stage that is still running is measured up to now. Duration.toString gives
                // ISO-8601 text such as "PT1H2M3.5S", and substring(2) drops the "PT" to give
                // "1H2M3.5S".
                summary.setDuration(Duration.between(startTime.get(), endTime.orElse(LocalDateTime.now())).toString().substring(2));
                ret.add(summary);
            }
        }
        return ret;
    }
}
