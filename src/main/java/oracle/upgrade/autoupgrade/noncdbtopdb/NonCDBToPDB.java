/*
 * Runs the non-CDB to PDB conversion (or the unplug/plug flow) for a job as one queue of task
 * objects covering every PDB in the configuration. The constructor builds one
 * NonCDBToPDBProperties per container and derives that container's ordered task list from the work
 * option and the RAC setup. It trims each list so a rerun resumes where an earlier run stopped,
 * then queues the lists one container after another. executeNonCDBToPDB drains the queue, records
 * each task's name and status in the job context for later resumes, and reports progress. stopNow,
 * called from another thread, flags an abort and waits for the running task to end.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;

import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AbstractNonCDBToPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AppRootToPdb;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.DropSPfile;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ImportTDEKeys;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.NonCDBToPDBMeta;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.NonCDBToPDBSQL;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OratabEntryRemoval;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PostUpgradeWrap;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.RemoveRACFromSource;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ValidateNewPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.WindowServices;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBProgressHelper;
import oracle.upgrade.autoupgrade.postupgrade.FinalRestart;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3007;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressStatus;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

public class NonCDBToPDB extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();
    private final List<NonCDBToPDBProperties> nonCDBToPDBPropertiesList = new ArrayList<>();
    private final UpgradeConfig uc;
    private final Stage stage;
    private final UpgLogger logger;
    private final UpgLogger stageLogger;
    private final Queue<AbstractNonCDBToPDB> taskQueue = new LinkedList<>();
    /**
     * Volatile because stopNow reads it from another thread and waits until executeNonCDBToPDB
     * sets it back to null in its finally block.
     */
    private volatile AbstractNonCDBToPDB currentTask = null;
    private final NonCDBProgressHelper stageNonCDBToPDBProgress;

    public NonCDBToPDB(UpgradeConfig uc, Stage stage, UpgLogger logger, int jobId) {
        this.setJobId(jobId);
        this.logger = logger;
        this.uc = uc;
        this.stage = stage;
        this.stageLogger = getStageLogger();
        // The stage logger is created first because each properties object is built with it.
        this.uc.getPdbList().forEach(c -> nonCDBToPDBPropertiesList.add(getNonCDBProperties(c, stageLogger)));
        stageNonCDBToPDBProgress = new NonCDBProgressHelper(getJob().getJobId());
        nonCDBToPDBPropertiesList.forEach(properties -> this.taskQueue.addAll(getTaskList(properties)));
        // An empty queue happens when the configuration lists no PDBs or when resume trimming
        // removed every task, so a job with nothing to run is rejected here.
        if (this.taskQueue.isEmpty()) {
            throw new IllegalStateException(lang.entxt("NO_NCDB_TASKS"));
        }
    }

    private List<AbstractNonCDBToPDB> getTaskList(NonCDBToPDBProperties nonCDBToPDBProperties) {
        WorkOption workOption = uc.getWorkOption();
        List<AbstractNonCDBToPDB> taskList = new ArrayList<>();
        // Unplug/plug needs only these two tasks and returns before the logging and resume
        // trimming below, so both tasks always run in full.
        if (workOption == WorkOption.unplugPlug) {
            taskList.add(new AppRootToPdb(nonCDBToPDBProperties)); 
            taskList.add(new ImportTDEKeys(nonCDBToPDBProperties));
            return taskList;
        }
        taskList.add(new NonCDBToPDBMeta(nonCDBToPDBProperties));
        // Work options that plug in before upgrade skip the compatibility checks, PDB creation and
        // oratab removal here, and PostUpgradeWrap further down.
        if (!workOption.pluginBeforeUpgrade()) {
            taskList.addAll(Arrays.asList(
                    new QuickPluginCompatibility(nonCDBToPDBProperties),
                    new PerformDescribe(nonCDBToPDBProperties, true),
                    new CheckPluginCompatibility(nonCDBToPDBProperties),
                    new CreatePluggableDatabase(nonCDBToPDBProperties),
                    new OratabEntryRemoval(nonCDBToPDBProperties) 
            ));
        }
        taskList.add(new NonCDBToPDBSQL(nonCDBToPDBProperties));
        taskList.add(new ImportTDEKeys(nonCDBToPDBProperties));
        if (!workOption.pluginBeforeUpgrade()) {
            taskList.add(new PostUpgradeWrap(nonCDBToPDBProperties, new FinalRestart(uc, logger, this.getJob().getJobId())));
        }
        taskList.add(new ValidateNewPDB(nonCDBToPDBProperties));
        taskList.add(new WindowServices(nonCDBToPDBProperties));
        taskList.add(new DropSPfile(nonCDBToPDBProperties));
        if (this.uc.getRACInfo().isClusterwareResource()) {
            taskList.add(new RemoveRACFromSource(nonCDBToPDBProperties)); // Remove from RAC
        }
        this.logger.info(lang.entxt("ORIGINAL_NCDB_TASKS", getClassList(taskList)));
        // The list is logged before and after trimming so the log shows which tasks a resumed run
        // skipped.
        supportResume(taskList, nonCDBToPDBProperties);
        this.logger.info(lang.entxt("ACTUAL_NCDB_TASKS", getClassList(taskList)));
        return taskList;
    }

    /**
     * Removes leading tasks that an earlier run already handled, based on the job-context keys
     * that executeNonCDBToPDB writes: a task name, plus status 1 while that task runs and 0 once
     * it returns.
     */
    private void supportResume(List<AbstractNonCDBToPDB> taskList, NonCDBToPDBProperties nonCDBToPDBProperties) {
        String firstTask;
        boolean inclusive;
        Optional<String> lastTask = getJobContext(nonCDBToPDBProperties.getTaskName()); 
        Optional<String> lastStatus = getJobContext(nonCDBToPDBProperties.getTaskStatus());
        boolean hasReachedNonCdbExecution = lastTask.isPresent() &&
                (lastTask.get().equals(Utilities.getClassName(NonCDBToPDBSQL.class)) ||
                lastTask.get().equals(Utilities.getClassName(ImportTDEKeys.class)) ||
                lastTask.get().equals(Utilities.getClassName(PostUpgradeWrap.class)) ||
                lastTask.get().equals(Utilities.getClassName(ValidateNewPDB.class)) ||
                lastTask.get().equals(Utilities.getClassName(WindowServices.class)));
        // Status 0 means the recorded task finished, so the run resumes after it. For example,
        // with [NonCDBToPDBMeta, NonCDBToPDBSQL, ImportTDEKeys, ValidateNewPDB] and ImportTDEKeys
        // at status 0, only ValidateNewPDB remains. If no task name is stored, firstTask is null
        // and the list stays whole.
        if (lastStatus.isPresent() && lastStatus.get().equals(String.valueOf(0))) {
            firstTask = lastTask.orElse(null);
            inclusive = false;
        }
        else if (lastTask.isPresent() && hasReachedNonCdbExecution) {
            firstTask = lastTask.get();
            inclusive = true;
        }
        else {
            // For an unfinished earlier task, resuming depends on the XML descriptor at
            // getXmlDescFullPath. Without that file the whole list reruns, and an interrupted
            // CheckPluginCompatibility also forces a full rerun.
            File xmlFile = new File(nonCDBToPDBProperties.getXmlDescFullPath());
            if (xmlFile.exists()) {
                if (lastTask.isPresent() && lastTask.get().equals(Utilities.getClassName(CheckPluginCompatibility.class))) {
                    firstTask = null;
                }
                else {
                    firstTask = lastTask.orElse(null);
                }
            }
            else {
                firstTask = null;
            }
            inclusive = true;
        }
        boolean startOver = firstTask == null;
        if (startOver) {
            return;
        }
        // Drops tasks until the first one whose name from Utilities.getClassName equals firstTask,
        // and drops that one too when not inclusive; if no task matches, every task is removed.
        Iterator<AbstractNonCDBToPDB> i = taskList.iterator();
        while (i.hasNext()) {
            AbstractNonCDBToPDB task = i.next();
            if (!Utilities.getClassName(task.getClass()).equals(firstTask)) {
                i.remove();
            }
            else {
                if (!inclusive) {
                    i.remove();
                }
                break;
            }
        }
    }

    public void executeNonCDBToPDB() throws AutoUpgException {
        this.stageNonCDBToPDBProgress.update(0, "");
        updateProgressPercentage(1);
        try {
            // Counted once before the loop. It is not zero on the first call because the
            // constructor rejects an empty queue.
            long totalTasks = this.taskQueue.size();
            while ((this.currentTask = this.taskQueue.poll()) != null) {
                NonCDBToPDBProperties nonCDBToPDBProperties = this.currentTask.getNonCDBToPDBProperties();
                // The abort flag set by stopNow is checked before each task, so a stop takes
                // effect between tasks: an error event is recorded and UPG3007 is thrown.
                if (nonCDBToPDBProperties.isAbortInitiated()) {
                    UPG3007 upg3007 = new UPG3007();
                    addProgressEvent(ProgressStatus.ERROR, upg3007.getMessage());
                    throw upg3007;
                }
                String taskName = Utilities.getClassName(this.currentTask.getClass());
                // The name and status 1 are stored before action runs so an interrupted run can
                // resume from this task; the status becomes 0 only after action returns.
                this.addJobContext(nonCDBToPDBProperties.getTaskName(), taskName);
                this.addJobContext(nonCDBToPDBProperties.getTaskStatus(), String.valueOf(1));
                this.logger.info(lang.entxt("STARTING_TASK", taskName));
                this.currentTask.action();
                this.logger.info(lang.entxt("ENDING_TASK", taskName));
                // Counts finished tasks across all containers. With 8 tasks, after the first one 7
                // remain and (8-7)*100/8 gives 12.
                this.updateProgressPercentage((int) ((totalTasks - this.taskQueue.size()) * 100 / totalTasks));
                addProgressEvent(ProgressStatus.FINISHED, taskName);
                this.stageNonCDBToPDBProgress.update(
                        (int) ((totalTasks - this.taskQueue.size()) * 100 / totalTasks), "");
                this.addJobContext(nonCDBToPDBProperties.getTaskStatus(), String.valueOf(0));
            }
        }
        catch (AutoUpgException aex) {
            // On failure the job-context keys stay in place, so supportResume can use them on the
            // next run.
            this.stageNonCDBToPDBProgress.writeStatusError(aex);
            addProgressEvent(ProgressStatus.ERROR, aex.getMessage());
            throw aex;
        }
        finally {
            // Runs on both success and failure; clearing currentTask releases the wait loop in
            // stopNow.
            this.stageLogger.stopStageLogger();
            this.currentTask = null;
        }
        // Reached only when every task succeeded; removing the resume keys makes a later run build
        // the full task lists again.
        this.nonCDBToPDBPropertiesList.forEach(properties -> {
            this.removeJobContext(properties.getTaskName());
            this.removeJobContext(properties.getTaskStatus());
        });
        this.stageNonCDBToPDBProgress.writeStatusSuccess();
    }

    private NonCDBToPDBProperties getNonCDBProperties(Container container, UpgLogger stageLogger) {
        return new NonCDBToPDBProperties.NonCDBBuilder().job(getJob().getJobId())
                .logger(stageLogger)
                .uc(this.uc)
                .container(container)
                .stage(stage)
                .build();
    }

    private UpgLogger getStageLogger() {
        // For stage NONCDBTOPDB and database name ABC the file is noncdb_to_pdb_abc.log, and for
        // any other stage it is unplug_abc.log. The file goes in the stage's directory under the
        // config path and shares the job logger's local and incident loggers and its debug
        // setting.
        String lName = (this.stage == Stage.NONCDBTOPDB ? "noncdb_to_pdb" : "unplug") + "_" + this.uc.getDbName() + ".log";
        return new UpgLoggerBuilder(this.uc.path(this.stage.getDirectory().name()))
                .newAppender(lName.toLowerCase())
                .shareLocalLoggers(this.logger)
                .shareIncidentLoggers(this.logger)
                .debug(this.logger.isDebug())
                .create();
    }

    private String getClassList(List<AbstractNonCDBToPDB> taskList) {
        StringBuilder sb = new StringBuilder();
        for (AbstractNonCDBToPDB task : taskList) {
            sb.append(Utilities.getClassName(task.getClass())).append(",");
        }
        // Drops the trailing comma; an empty list yields an empty string.
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    @Override
    public void stopNow() {
        // Marks every container as aborted so the execute loop throws before the next task, then
        // asks the running task to stop. It polls every two seconds until execute's finally block
        // clears currentTask; an interrupt ends the wait early.
        this.nonCDBToPDBPropertiesList.forEach(NonCDBToPDBProperties::setAbortInitiated);
        if (this.currentTask != null) {
            this.currentTask.stopNow();
            try {
                while (this.currentTask != null) {
                    Thread.sleep(2000);
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
