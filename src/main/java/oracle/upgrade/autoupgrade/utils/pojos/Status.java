/*
 * Tracks per-job upgrade progress for a status report, with one JobStatus per configured SID, each
 * holding ModuleStatus entries keyed by module name. A Status is built either from the settings'
 * config entries or from a JSON object carrying the same keys that getJson writes. addStatus is
 * the synchronized entry point: it records module errors and refreshes both the job's timestamp
 * and the overall timestamp. LinkedHashMaps keep jobs and modules in insertion order, so the JSON
 * arrays follow configuration order.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Upgrade job status
 */
public class Status {
    /**
     * Set to the number of config entries. Duplicate SIDs overwrite one another in jobs, so jobs
     * can then hold fewer entries than this count.
     */
    protected int totalJobs = 0;
    protected String lastUpdateTime = null;
    private LinkedHashMap<String, JobStatus> jobs = new LinkedHashMap<String, JobStatus>();

    public Status(Settings cfg) {
        this.totalJobs = cfg.getUpgradeConfigEntries().size();
        // Create job status for each job
        for (UpgradeConfig config : cfg.getUpgradeConfigEntries()) {
            String sid = config.getSID();
            JobStatus jobStatus = new JobStatus(config);
            jobs.put(sid, jobStatus);
        }
        this.lastUpdateTime = Utilities.getUtcDate();
    }

    public Status(JsonObject status) {
        this.totalJobs = status.getInt("totalJobs");
        this.lastUpdateTime = status.getString("lastUpdateTime");
        JsonArray array = status.getJsonArray("jobs");
        for (int i=0; i<array.size(); i++) {
            JsonObject job = array.getJsonObject(i);
            String sid = job.getString("sid");
            JobStatus jobStatus = new JobStatus(job);
            jobs.put(sid, jobStatus);
        }
    }


    /**
     * Add progress to status
     *
     * @param sid Target database sid
     * @param moduleName Module name
     * @param status Error for skipped or error
     * @param cause Cause of event (short description)
     * @param reason Detailed reason
     * @param action Suggested recommendation/actions
     * @param info Information
     * @param isExecutionError Is this an error in the framework
     * @param errorMsg Exception details
     */
    public synchronized void addStatus(String sid, String moduleName, int status, String cause, String reason, String action, String info, boolean isExecutionError, String errorMsg) {
        // The SID is matched exactly, then upper-cased, then lower-cased; for example, "orcl"
        // finds a job stored as "ORCL" on the second lookup.
        JobStatus job = jobs.get(sid);
        if(job == null)
            job = jobs.get(sid.toUpperCase());
        if(job == null)
            job = jobs.get(sid.toLowerCase());
        job.lastUpdateTime = Utilities.getUtcDate();

        // getModule creates the module entry when it does not exist, so even a zero status leaves
        // the module listed.
        ModuleStatus mStatus = job.getModule(moduleName);

        // A status of 0 records nothing beyond the timestamps and the module entry. Any other
        // value overwrites the module's status and appends one error built from the remaining
        // arguments.
        if (status != 0) {
            mStatus.setStatus(status);
            mStatus.addError(cause, reason, action, info, isExecutionError, errorMsg);
        }

        // The overall timestamp is copied from the job's, so both show the same moment.
        this.lastUpdateTime = job.lastUpdateTime;
    }

    public int getTotalJobs() {
        return this.totalJobs;
    }

    /**
     * Unlike addStatus, this matches the SID exactly and silently ignores an unknown one;
     * setLogDirectory does the same.
     */
    public void setJobNo(String sid, int jobNo) {
        if(jobs.get(sid) != null) {
            jobs.get(sid).setJobNo(jobNo);
        }
    }

    public void setLogDirectory(String sid, String logDirectory) {
        if(jobs.get(sid) != null) {
            jobs.get(sid).setlogDirectory(logDirectory);
        }
    }

    public String getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    /**
     * Returns a new list in insertion order. Adding or removing entries in it does not touch the
     * map, though the JobStatus objects are shared.
     */
    public List<JobStatus> getJobs() {
        ArrayList<JobStatus> ret = new ArrayList<JobStatus>();
        for(JobStatus status: this.jobs.values()) {
            ret.add(status);
        }
        return ret;
    }

    public JobStatus getJob(String sid) {
        return this.jobs.get(sid);
    }


    /**
     * Replaces the overall timestamp with the caller's value without touching any job's own
     * timestamp.
     */
    public void update(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("totalJobs", this.totalJobs);
        builder.add("lastUpdateTime", this.lastUpdateTime);
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for(JobStatus jobStatus: this.jobs.values()) {
            arrayBuilder.add(jobStatus.getJson());
        }
        builder.add("jobs", arrayBuilder.build());
        return builder.build();
    }

    public class JobStatus {
        protected String sid = "";
        protected int jobNo = -1;
        protected String logDirectory = "";
        protected int conNumber = 0;
        protected String lastUpdateTime = null;
        protected LinkedHashMap<String, ModuleStatus> modules = new LinkedHashMap<String, ModuleStatus>();
        /**
         * Set only by the config constructor; jobs rebuilt from JSON leave it null.
         */
        protected UpgradeConfig uc;

        public JsonObject getJson() {
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("sid", this.sid);
            builder.add("jobNo", this.jobNo);
            builder.add("logDirectory", this.logDirectory);
            builder.add("conNumber", this.conNumber);
            builder.add("lastUpdateTime", this.lastUpdateTime);
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            for(ModuleStatus module: this.modules.values()) {
                arrayBuilder.add(module.getJson());
            }
            builder.add("modules", arrayBuilder.build());
            return builder.build();
        }

        public JobStatus(UpgradeConfig uc) {
            this.sid = uc.getSID();
            // A CDB counts its PDBs plus one, so three PDBs give 4; a non-CDB counts 1.
            if(uc.isCdb()) {
                conNumber = uc.getPdbList().size() + 1;
            } else {
                conNumber = 1;
            }
            this.uc = uc;
            this.lastUpdateTime = Utilities.getUtcDate();
        }

        public JobStatus(JsonObject status) {
            this.sid = status.getString("sid");
            this.jobNo = status.getInt("jobNo");
            this.logDirectory = status.getString("logDirectory");
            this.conNumber = status.getInt("conNumber");
            this.lastUpdateTime = status.getString("lastUpdateTime");
            JsonArray array = status.getJsonArray("modules");
            for (int i=0; i<array.size(); i++) {
                JsonObject module = array.getJsonObject(i);
                // Each module is keyed by the moduleName stored in its JSON entry.
                this.modules.put(module.getString("moduleName"), new ModuleStatus(module));
            }
        }

        public ModuleStatus getModule(String moduleName) {
            ModuleStatus mStatus = null;
            // The scan compares names ignoring case, so "Precheck" and "PRECHECK" resolve to one
            // entry even though map keys are case-sensitive. A miss adds a new module with status
            // 0, keyed by the name as given.
            for (ModuleStatus status : this.modules.values()) {
                if(status.getModuleName().equalsIgnoreCase(moduleName)) {
                    mStatus = status;
                    break;
                }
            }
            if (mStatus == null) {
                mStatus = new ModuleStatus(this.sid, moduleName, 0);
                this.modules.put(moduleName, mStatus);
            }
            return mStatus;
        }

        public List<ModuleStatus> getModules() {
            ArrayList<ModuleStatus> ret = new ArrayList<ModuleStatus>();
            for (ModuleStatus status : this.modules.values()) {
                ret.add(status);
            }
            return ret;
        }

        public String getsid() {
            return sid;
        }

        public int getJobNo() {
            return jobNo;
        }

        public void setJobNo(int jobNo) {
            this.jobNo = jobNo;
        }

        public String getlogDirectory() {
            return logDirectory;
        }

        public void setlogDirectory(String logDirectory) {
            this.logDirectory = logDirectory;
        }

        public int getConNumber() {
            return conNumber;
        }

        public String getLastUpdateTime() {
            return this.lastUpdateTime;
        }

    }

}
