/*
 * Aggregates progress across all jobs: one JobProgress per configured database, keyed by SID, plus
 * job totals and timestamps, with conversion to and from JSON. consumeEvent sends each event to
 * the job with the event's SID, then recounts how many jobs are at 100 percent.
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos;

import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEvent;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class Progress {

    protected int totalJobs = 0;

    protected int totalFinishedJobs = 0;

    protected String startTime = Utilities.getUtcDate();

    protected String lastUpdateTime = null;

    /**
     * HashMap order is unspecified, so the jobs array in getJson need not follow the config order.
     * A repeated SID replaces the earlier entry, while totalJobs still counts both.
     */
    private final Map<String, JobProgress> jobsProgress = new HashMap<String, JobProgress>();

    public Progress (Settings cfg) {
        this.totalJobs = cfg.getUpgradeConfigEntries().size();
        // The startTime field initializer has already run at this point, so the first update time
        // equals the start time.
        lastUpdateTime = startTime;
        for ( UpgradeConfig config: cfg.getUpgradeConfigEntries()) {
            String sid = config.getSID();
            JobProgress jProgress = new JobProgress(config);
            jobsProgress.put(sid, jProgress);
        }
    }

    /**
     * The startTime and lastUpdateTime values set by the field initializers are overwritten here
     * with the saved values.
     */
    public Progress (JsonObject progress) throws Exception {
        this.totalJobs = progress.getInt("totalJobs");
        this.totalFinishedJobs = progress.getInt("totalFinishedJobs");
        this.startTime = progress.getString("startTime");
        this.lastUpdateTime = progress.getString("lastUpdateTime");

        JsonArray jobs = progress.getJsonArray("jobs");

        for (int i = 0; i < jobs.size(); i++) {
            JsonObject job = jobs.getJsonObject(i);
            String sid = job.getString("sid");
            jobsProgress.put(sid, new JobProgress(job));
        }
    }

    public int getTotalFinishedJobs () {
        return totalFinishedJobs;
    }

    public String getStartTime () {
        return startTime;
    }

    public String getLastUpdateTime () {
        return lastUpdateTime;
    }

    public JobProgress getJobProgress(String sid) {
        return jobsProgress.get(sid);
    }

    /**
     * An unknown SID is ignored.
     */
    public void setJobNo (String sid, int jobNo) {
        if (jobsProgress.get(sid) != null) {
            jobsProgress.get(sid).setJobNo(jobNo);
        }
    }

    /**
     * -1 for an unknown SID matches the default jobNo of a JobProgress that has not been assigned
     * a number.
     */
    public int getJobNo (String sid) {
        if (jobsProgress.get(sid) != null) {
            return jobsProgress.get(sid).getJobNo();
        }
        return -1;
    }

    private synchronized void setFinishedJobs (int totalFinishedJobs) {
        this.totalFinishedJobs = totalFinishedJobs;
    }

    /**
     * lastUpdateTime takes the event's own timestamp rather than the clock. An event with an
     * unknown SID still triggers the recount.
     */
    public void consumeEvent (ProgressEvent event) {
        lastUpdateTime = event.getUpdatedTime();
        JobProgress jobProgress = getJobProgress(event.getSid());
        if ( jobProgress != null ) {
            jobProgress.consumeEvents(event);
        }
        
        // The count is rebuilt from scratch on each event, so a job is never counted twice. For
        // example, jobs at 100, 99 and 100 give 2.
        int finished = 0;
        for ( JobProgress jProgress: jobsProgress.values()) {
            if (jProgress.getTotalPercentCompleted() == 100) {
                finished++;
            }
        }
        setFinishedJobs(finished);
    }

    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("totalJobs", totalJobs);
        builder.add("totalFinishedJobs", totalFinishedJobs);
        builder.add("startTime", startTime);
        builder.add("lastUpdateTime", lastUpdateTime);

        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (JobProgress progress: jobsProgress.values()) {
            arrayBuilder.add(progress.getJson());
        }
        builder.add("jobs", arrayBuilder.build());
        return builder.build();
    }
}
