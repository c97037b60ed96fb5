/*
 * Wraps one Job from AutoUpgMain.jobsTable and publishes each change to it as an Observable, with
 * JobsMonitor as the registered observer. The update* and context/cache methods change the Job,
 * then call setChangedAndNotify, which pulses the job and notifies observers synchronously on the
 * calling thread. The progress methods build a ProgressEvent, park it in a single slot and notify;
 * getProgressEvent hands that event out once and clears the slot. The no-argument constructor
 * leaves job null with no observer, so setJobId must run before any method that reads job, or that
 * method throws NullPointerException.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.cache.CacheKey;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEvent;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEventType;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressStatus;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class BackBone extends Observable {

    /**
     * Null until setName is called; only setName and getName touch it.
     */
    private String T_NAME = null;
    private Job job;
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    /**
     * One-slot buffer for the latest event: a second setProgressEvent before a read overwrites the
     * first event, which is then lost.
     */
    private ProgressEvent progressEvent;

    /**
     * Builds an instance with no job, no observer and no initial event; a subclass is expected to
     * call setJobId before use.
     */
    public BackBone() {
        this(null, Settings.getInstance().getLogger());
    }

    /**
     * requireNonNull turns a job id missing from jobsTable into an immediate NullPointerException
     * instead of a later failure.
     */
    public BackBone(int jobId){
        this(
                Objects.requireNonNull(
                        AutoUpgMain.jobsTable.get(jobId)
                ),
                Settings.getInstance().getLogger()
        );
    }

    /**
     * The observer and the initial job-ID event are set up only when a job is present, so the
     * no-argument path stays silent.
     */
    private BackBone(Job job, UpgLogger logger) {
        this.job = job;
        this.logger = logger;
        if (job != null) {
            addObserver(JobsMonitor.getInstance());
            setProgressEvent(ProgressEvent.newJobIDEvent(job.getDbname(), Integer.toString(job.getJobId()) ,logger));
        }
    }

    /**
     * Repeats the constructor's setup. Observable.addObserver ignores an observer that is already
     * registered, so a second call adds no duplicate observer, but it does post another job-ID
     * event.
     */
    protected void setJobId(int jobId){
        job = Objects.requireNonNull(
                AutoUpgMain.jobsTable.get(jobId)
        );
        addObserver(JobsMonitor.getInstance());
        setProgressEvent(ProgressEvent.newJobIDEvent(job.getDbname(), Integer.toString(jobId) ,logger));
    }

    /**
     * The eight positional fields must line up with updateProgressStatusError: stage name, return
     * code 0, empty cause, localized NONE for reason and action, RETURN_SUCCESS as info, "false"
     * for execution error, and NONE as message.
     */
    public void updateProgressStatusSuccess(){
        postProgressEvent(
                ProgressEventType.WRITESTATUSJSON,
                new String[] {
                        job.getStage().name(),
                        String.valueOf(Constants.SUCCESS),
                        "",
                        lang.txt("NONE"),
                        lang.txt("NONE"),
                        lang.txt("RETURN_SUCCESS"),
                        "false",
                        lang.txt("NONE")}
        );
    }

    /**
     * Same eight-slot layout as the success case, but with return code 1 and the caller's texts;
     * for example, isExecutionError true is sent as the string "true".
     */
    public void updateProgressStatusError(String cause, String reason, String action, String info, boolean isExecutionError, String errorMsg){
        postProgressEvent(
                ProgressEventType.WRITESTATUSJSON,
                new String[] {
                        job.getStage().name(),
                        String.valueOf(Constants.ERROR),
                        cause,
                        reason,
                        action,
                        info,
                        String.valueOf(isExecutionError),
                        errorMsg}
        );
    }

    public void updateCheckFixupProgress(ProgressEventType eventType, String conName, String checkName) {
        setProgressEvent(ProgressEvent.newProgressEvent(
                eventType,
                job.getDbname(),
                conName,
                job.getStage(),
                checkName,
                logger));
    }

    /**
     * Unlike the overload above, it passes an extra empty string and wraps details in a
     * single-element array.
     */
    public void updateCheckFixupProgress(ProgressEventType eventType, String conName, String checkName, String details) {
        setProgressEvent(ProgressEvent.newProgressEvent(
                eventType,
                job.getDbname(),
                conName,
                job.getStage(),
                checkName,
                "", new String[]{details}, logger));
    }

    /**
     * Carries only the job's database and stage, with empty container and check names.
     */
    public void resumeProgress(){
        setProgressEvent(ProgressEvent.newProgressEvent(
                ProgressEventType.RESUMEPROGRESS,
                job.getDbname(),
                "",
                job.getStage(),
                "",
                logger));
    }

    public void setProgressJobStageQueue(String[] stageQueue){
        postProgressEvent(
                ProgressEventType.SETJOBSTAGEQUEUE,
                stageQueue
        );
    }

    /**
     * Uses the database name as the container name. The value is not range-checked and is sent as
     * text, so 45 becomes "45".
     */
    public void updateProgressPercentage(int percentage){
        setProgressEvent(ProgressEvent.newProgressEvent(
                ProgressEventType.UPDATEPERCENTAGE,
                job.getDbname(),
                job.getDbname(),
                job.getStage(),
                "",
                String.valueOf(percentage),
                logger));
    }

    public void updateProgressPercentage(String conName, int percentage){
        setProgressEvent(ProgressEvent.newProgressEvent(
                ProgressEventType.UPDATEPERCENTAGE,
                job.getDbname(),
                conName,
                job.getStage(),
                "",
                String.valueOf(percentage),
                logger));
    }

    public void updateProgressPercentage(String conName, int percentage, String details){
        setProgressEvent(ProgressEvent.newProgressEvent(
                ProgressEventType.UPDATEPERCENTAGE,
                job.getDbname(),
                conName,
                job.getStage(),
                "",
                String.valueOf(percentage),
                new String[] {details},
                logger));
    }

    public void writeProgressJsonFile(){
        setProgressEvent(ProgressEvent.newProgressEvent(
                ProgressEventType.WRITEJSONFILE,
                job.getDbname(),
                job.getDbname(),
                job.getStage(),
                "",
                "",
                logger));
    }

    /**
     * Sends the status enum's name and the details under COMMONEVENT, with a one-element array
     * holding an empty string as the extra info.
     */
    public void addProgressEvent(ProgressStatus status, String details){
        setProgressEvent(ProgressEvent.newProgressEvent(
                ProgressEventType.COMMONEVENT,
                job.getDbname(),
                job.getDbname(),
                job.getStage(),
                details,
                status.name(),
                new String[] {""},
                logger
        ));
    }

    /**
     * Shared by the status and stage-queue methods: the database name fills both the database and
     * container slots, and the strings go in as additional info.
     */
    private void postProgressEvent(ProgressEventType eventType, String[] additionalInfo){
        setProgressEvent(ProgressEvent.newProgressEvent(
                eventType,
                job.getDbname(),
                job.getDbname(),
                job.getStage(),
                "",
                "",
                additionalInfo, logger));
    }

    /**
     * Replaces any unread event and then notifies, so observers see the new slot contents.
     */
    public void setProgressEvent(ProgressEvent progressEvent) {
        this.progressEvent = progressEvent;
        setChangedAndNotify();
    }

    /**
     * Read-and-clear: a second call returns null until another event is set.
     */
    public ProgressEvent getProgressEvent(){
        ProgressEvent ret = progressEvent;
        progressEvent = null;
        return ret;
    }

    public Job getJob() {
        return job;
    }

    protected void setName(String T_NAME) {
        this.T_NAME = T_NAME;
    }

    public String getName() {
        return T_NAME;
    }

    /**
     * Delegates to the job and throws NullPointerException if no job has been set yet.
     */
    protected void pulse(){
        job.pulse();
    }

    protected void updateStage(Stage stage) {
        updateStage(stage, 0);
    }

    /**
     * Records a mark keyed by stage and counter, so POSTUPGRADE with 2 gives "POSTUPGRADE-2". It
     * then resets the operation to PREPARING and the status to RUNNING, and blanks message,
     * details and error details so no text from the previous stage carries over.
     */
    protected void updateStage(Stage stage, int stageCnt) {
        this.job.addMark(stage, stage.name() + "-"+stageCnt);
        this.job.setStage(stage);
        this.job.setOperation(Operation.PREPARING);
        this.job.setStatus(Status.RUNNING);
        this.job.setMessage("");
        this.job.setDetails("");
        this.job.setErrorDetails("");
        setChangedAndNotify();
    }

    protected void updateOperation(Operation operation) {
        this.job.setOperation(operation);
        setChangedAndNotify();
    }

    protected void updateStatus(Status status) {
        this.job.setStatus(status);
        setChangedAndNotify();
    }

    protected void updateDetails(String details){
        job.setDetails(details);
        setChangedAndNotify();
    }

    protected void updateErrorDetails(String errorDetails){
        job.setErrorDetails(errorDetails);
        setChangedAndNotify();
    }

    protected void updateOperationAndStatus(Operation operation, Status status) {
        this.job.setOperation(operation);
        this.job.setStatus(status);
        setChangedAndNotify();
    }

    protected void updateOperationAndStatusAndMessage(Operation operation, Status status, String message) {
        this.job.setOperation(operation);
        this.job.setStatus(status);
        this.job.setMessage(message);
        setChangedAndNotify();
    }

    protected void updateStatusAndMessage(Status status, String message) {
        this.job.setStatus(status);
        this.job.setMessage(message);
        setChangedAndNotify();
    }

    protected void updateMessage(String message) {
        this.job.setMessage(message);
        setChangedAndNotify();
    }

    protected void updateMessageAndDetails(String message, String details) {
        this.job.setMessage(message);
        this.job.setDetails(details);
        setChangedAndNotify();
    }

    /**
     * Unlike updateStage, it adds no mark and leaves the message and error details as they were.
     */
    protected void updateAllFields(Stage stage, Operation operation, Status status, String details) {
        this.job.setStage(stage);
        this.job.setOperation(operation);
        this.job.setStatus(status);
        this.job.setDetails(details);
        setChangedAndNotify();
    }

    /**
     * Sets job's end time
     */
    protected void setJobEndTime() {
        // Pulses the job but does not notify observers, so the new end time reaches observers only
        // with the next notified change.
        this.job.setEndTime(LocalDateTime.now());
        pulse();
    }

    /**
     * Resets job's end time
     */
    protected void resetJobEndTime() {
        this.job.setEndTime(null);
        pulse();
    }

    /**
     * Adds a new context value to the job
     * @param key   key for the table
     * @param value value for the table
     */
    protected void addJobContext(String key, String value) {
        // Logs before changing the job, so a failure inside addJobContext still leaves the
        // attempted key and value in the log.
        logger.info(lang.entxt("ADDING_JOB_CONTEXT", key, value, getJob().getJobId()));
        job.addJobContext(key, value);
        pulse();
        setChangedAndNotify();
    }

    /**
     * Adds a new context value to the job
     * @param key   key for the table
     * @param value value for the table
     */
    protected void addJobContext(ContextValues key, String value) {
        // Using the enum name as the key means ContextValues keys and plain string keys share one
        // table.
        addJobContext(key.name(), value);
    }

    /**
     * Removes a context value from the job
     * @param key key for the table
     */
    protected void removeJobContext(String key) {
        logger.info(lang.entxt("REMOVING_JOB_CONTEXT", key, getJob().getJobId()));
        job.removeJobContext(key);
        pulse();
        setChangedAndNotify();
    }

    /**
     * Removes a context value from the job
     * @param key key for the table
     */
    protected void removeJobContext(ContextValues key) {
        removeJobContext(key.name());
    }

    /**
     * Resets the job context
     */
    protected void resetJobContext() {
        // Unlike add and remove, resetting the context pulses the job without notifying observers.
        logger.info(lang.entxt("RESETTING_JOB_CONTEXT", getJob().getJobId()));
        job.resetJobContext();
        pulse();
    }

    /**
     * Retrieves a value from the job context
     * @param key key for the table
     * @return optional with the value
     */
    protected Optional<String> getJobContext(String key) {
        return job.getJobContext(key);
    }

    /**
     * Retrieves a value from the job context
     * @param key key for the table
     * @return optional with the value
     */
    protected Optional<String> getJobContext(ContextValues key) {
        return getJobContext(key.name());
    }

    /**
     * Saves an object to the job cache
     * @param key    key for the table
     * @param object value to be saved in the table
     */
    protected void saveToCache(CacheKey key, Object object) {
        // Reuses the context-adding log message. A null object fails here on toString before
        // anything is cached.
        logger.info(lang.entxt("ADDING_JOB_CONTEXT", key, object.toString(), getJob().getJobId()));
        job.saveToCache(key.name(), object);
        pulse();
        setChangedAndNotify();
    }

    /**
     * Retrieves an object from the job cache
     * @param key key for the table
     * @return optional with the object stored inside
     */
    protected Optional<Object> getFromCache(CacheKey key) {
        return job.getFromCache(key.name());
    }

    /**
     * Removes an object from the job cache
     * @param key key for the table
     */
    protected void rmFromCache(String key) {
        // Takes a raw string, which must equal the CacheKey.name() used in saveToCache for the
        // entry to be found.
        logger.info(lang.entxt("REMOVING_JOB_CONTEXT", key, getJob().getJobId()));
        job.rmFromCache(key);
        pulse();
        setChangedAndNotify();
    }

    protected Map<String, String> getFullContext(){
        return job.getFullContextTable();
    }

    /**
     * Records a group name for the given container on the job.
     */
    protected void addGrpName(String conName, String name) {
        logger.info(lang.entxt("ADDING_GRP", name, conName, getJob().getJobId()));
        job.addGrpName(conName, name);
        pulse();
        setChangedAndNotify();
    }

    protected void rmGrpName(String conName) {
        logger.info(lang.entxt("REMOVING_GRP", conName, getJob().getJobId()));
        job.rmGrpName(conName);
        pulse();
        setChangedAndNotify();
    }


    protected void setEndMark() {
        job.setEndMark();
        setChangedAndNotify();
    }

    /**
     * setChanged is required because Observable.notifyObservers does nothing while the changed
     * flag is clear. notifyObservers clears the flag again after the observers have run.
     */
    protected void setChangedAndNotify() {
        pulse();
        setChanged();
        notifyObservers();
    }

}
