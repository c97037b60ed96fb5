/*
 * Tracks the upgrade status of every job, one JobStatus per SID kept in insertion order, each
 * holding ModuleStatus entries keyed by module name. A Status is built either from the settings,
 * with one job per upgrade config entry, or from the JSON that getJson produces, so the key names
 * in both JSON paths must stay in step. addStatus sends a module result to its job, creates the
 * module entry on first use, and records an error when the status code is non-zero. Both the job
 * and the whole status carry a UTC lastUpdateTime that addStatus advances.
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Status of all jobs, keyed by SID.
 */
public class Status {
    /**
     * Taken from the number of config entries or from the saved JSON, and never recomputed from
     * the jobs map.
     */
    protected int totalJobs = 0;
    protected String lastUpdateTime = null;

    /**
     * LinkedHashMap keeps jobs in the order they were added, so getJobs and getJson list them in
     * config order; a repeated SID replaces the earlier job.
     */
    private LinkedHashMap<String, JobStatus> jobs = new LinkedHashMap<String, JobStatus>();


    /**
     * @param cfg
     */
    public Status(Settings cfg) {
        this.totalJobs = cfg.getUpgradeConfigEntries().size();
        for (UpgradeConfig config : cfg.getUpgradeConfigEntries()) {
            String sid = config.getSID();
            JobStatus jobStatus = new JobStatus(config);
            this.jobs.put(sid, jobStatus);
        }
        this.lastUpdateTime = Utilities.getUtcDate();
    }

    /**
     * Rebuilds a status from its JSON form; the jobs get no upgrade configs.
     * @param status
     */
    public Status(JsonObject status) {
        // Reads the same keys that getJson writes, so a saved status round-trips through these two
        // methods.
        this.totalJobs = status.getInt("totalJobs");
        this.lastUpdateTime = status.getString("lastUpdateTime");
        JsonArray array = status.getJsonArray("jobs");
        for (int i = 0; i < array.size(); i++) {
            JsonObject job = array.getJsonObject(i);
            String sid = job.getString("sid");
            JobStatus jobStatus = new JobStatus(job);
            this.jobs.put(sid, jobStatus);
        }
    }
    /**
     * addStatus
     *
     * @param sid              String
     * @param moduleName       String
     * @param status           int
     * @param cause            String
     * @param reason           String
     * @param action           String
     * @param info             String
     * @param isExecutionError boolean
     * @param errorMsg         String
     * @param logger           UpgLogger
     */
    public void addStatus(String sid, String moduleName, int status, String cause, String reason, String action, String info, boolean isExecutionError,
                          String errorMsg, UpgLogger logger) {
        // Logged before the lookup, so a call with an unknown SID still leaves a trace.
        logger.info(sid + "-" + moduleName + "-" + status);
        JobStatus job = this.jobs.get(sid);
        if (job != null) {
            // Locks the job so the timestamp and the module change happen together;
            // JobStatus.getJson and getModules are synchronized on the same job object and so
            // never see a half-made change.
            synchronized (job) {
                job.lastUpdateTime = Utilities.getUtcDate();
                // getModule creates and stores the module entry when it is absent, so even a zero
                // status registers the module under this job.
                ModuleStatus mStatus = job.getModule(moduleName);
                // Zero leaves the module's status as it was and records no error; any other code
                // overwrites the status and appends an error entry.
                if (status != 0) {
                    mStatus.setStatus(status);
                    mStatus.addError(cause, reason, action, info, isExecutionError, errorMsg);
                }
            }
            // The overall timestamp follows the job updated most recently.
            this.lastUpdateTime = job.lastUpdateTime;
        } else {
            // Example: jobs db1 and db2 give ",db1,db2", with each SID preceded by a comma.
            String sidList = "";
            for (String jobSid : this.jobs.keySet()) {
                sidList += "," + jobSid;
            }
            logger.info(sid + " is not in " + sidList);
        }
    }

    public int getTotalJobs() {
        return this.totalJobs;
    }

    /**
     * An unknown SID is ignored with no message, as in setLogDirectory.
     */
    public void setJobNo(String sid, int jobNo) {
        if (this.jobs.get(sid) != null) {
            this.jobs.get(sid).setJobNo(jobNo);
        }
    }

    public void setLogDirectory(String sid, String logDirectory) {
        if (this.jobs.get(sid) != null) {
            this.jobs.get(sid).setlogDirectory(logDirectory);
        }
    }

    public String getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    /**
     * Returns a new list, so callers can change it without touching the map; the JobStatus objects
     * in it are the same ones the map holds.
     */
    public List<JobStatus> getJobs() {
        ArrayList<JobStatus> ret = new ArrayList<JobStatus>();
        for (JobStatus status : this.jobs.values()) {
            ret.add(status);
        }
        return ret;
    }

    public JobStatus getJob(String sid) {
        // Null when the SID is not present.
        return this.jobs.get(sid);
    }

    public void update(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * The keys written here must match those read by the JSON constructor.
     */
    public JsonObject getJson() {
        JsonObjectBuilder job = Json.createObjectBuilder();
        job.add("totalJobs", this.totalJobs);
        job.add("lastUpdateTime", this.lastUpdateTime);
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

        for (JobStatus jobStatus : this.jobs.values()) {
            arrayBuilder.add(jobStatus.getJson());
        }

        job.add("jobs", arrayBuilder.build());
        return job.build();
    }

    /**
     * Per-job record holding the SID, the job number (-1 until setJobNo is called), the log
     * directory, the container count and the modules reported so far.
     */
    public class JobStatus {
        protected String sid = "";
        protected int jobNo = -1;
        protected String logDirectory = "";
        protected int conNumber = 0;
        protected String lastUpdateTime = null;
        protected LinkedHashMap<String, ModuleStatus> modules = new LinkedHashMap<String, ModuleStatus>();

        protected UpgradeConfig uc;

        /**
         * getJson
         *
         * @return JsonObject
         */
        public synchronized JsonObject getJson() {
            JsonObjectBuilder job = Json.createObjectBuilder();
            job.add("sid", this.sid);
            job.add("jobNo", this.jobNo);
            // For a job built from a config, the log directory is refreshed from the config's
            // job-directory path on every call; for a job rebuilt from JSON, uc is null, the call
            // throws, and the stored logDirectory is kept.
            try {
                this.logDirectory = uc.path(Directories.JOB_DIRECTORY.name());
            } catch (Exception ex) {
                // Do nothing
            }
            job.add("logDirectory", this.logDirectory);
            job.add("conNumber", this.conNumber);
            job.add("lastUpdateTime", this.lastUpdateTime);
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

            for (ModuleStatus module : this.modules.values()) {
                arrayBuilder.add(module.getJson());
            }

            job.add("modules", arrayBuilder.build());
            return job.build();
        }

        public JobStatus(UpgradeConfig uc) {
            this.sid = uc.getSID();
            if (uc.isCdb()) {
                // Counts each PDB plus one more: a CDB with 3 PDBs gives 4, and a non-CDB gives 1.
                this.conNumber = uc.getPdbList().size() + 1;
            } else {
                this.conNumber = 1;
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
            for (int i = 0; i < array.size(); i++) {
                JsonObject module = array.getJsonObject(i);
                // Keyed by the saved moduleName, the same kind of key getModule uses when it
                // creates an entry.
                this.modules.put(module.getString("moduleName"), new ModuleStatus(module));
            }
        }

        public ModuleStatus getModule(String moduleName) {
            ModuleStatus mStatus = null;
            // The search ignores case, so "abc" and "ABC" share one entry, while the key stored on
            // creation keeps the caller's spelling.
            for (ModuleStatus status : this.modules.values()) {
                if (status.getModuleName().equalsIgnoreCase(moduleName)) {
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

        public synchronized List<ModuleStatus> getModules() {
            ArrayList<ModuleStatus> ret = new ArrayList<ModuleStatus>();
            for (ModuleStatus status : this.modules.values()) {
                ret.add(status);
            }
            return ret;
        }

        public String getsid() {
            return this.sid;
        }

        public int getJobNo() {
            return this.jobNo;
        }

        public void setJobNo(int jobNo) {
            this.jobNo = jobNo;
        }

        public String getlogDirectory() {
            return this.logDirectory;
        }

        public void setlogDirectory(String logDirectory) {
            this.logDirectory = logDirectory;
        }

        public int getConNumber() {
            return this.conNumber;
        }

        public String getLastUpdateTime() {
            return this.lastUpdateTime;
        }
    }
}
