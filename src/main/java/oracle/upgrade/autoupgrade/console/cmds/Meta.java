/*
 * Dumps diagnostic metadata for every job in the shared jobs table to standard output. It first
 * prints each job's final stage, which JobsReporter computes from the database name. Next come the
 * pending, aborted, failed and finished job lists, each after its localized header with one "id
 * dbname" line per job. Two more passes over the same table follow. One prints every key and value
 * in each job's full context table; the other prints each job's undo actions grouped by key with
 * their counts.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;

public class Meta extends Cmd {
    /**
     * Holds the same map reference as AutoUpgMain.jobsTable, so each pass sees its current
     * entries.
     */
    private final Map<Integer, Job> jobsTable = AutoUpgMain.jobsTable;

    @Override
    public void execute() {
        Language lang = Language.getInstance();
        jobsTable.forEach((jobId, job) -> {
            StdUtil.println(lang.entxt("META_M1", jobId, JobsReporter.calculateFinalStage(job.getDbname()).name()));
        });
        StdUtil.println(lang.entxt("META_M2"));
        JobsReporter.getPendingJobs().forEach(j -> {
            StdUtil.println(j.getJobId() + " " + j.getDbname());
        });
        StdUtil.println(lang.entxt("META_M3"));
        JobsReporter.getAbortedJobs().forEach(j -> {
            StdUtil.println(j.getJobId() + " " + j.getDbname());
        });
        StdUtil.println(lang.entxt("META_M4"));
        JobsReporter.getFailedJobs().forEach(j -> {
            StdUtil.println(j.getJobId() + " " + j.getDbname());
        });
        StdUtil.println(lang.entxt("META_M5"));

        JobsReporter.getFinishedJobs().forEach(j -> {
            StdUtil.println(j.getJobId() + " " + j.getDbname());
        });

        jobsTable.forEach((jobId, job) -> {
            StdUtil.println(lang.entxt("META_M6", jobId));
            StdUtil.println(lang.entxt("META_M8", jobId));
            // Each context pair prints as [key]->[value], between the per-job start and end
            // markers.
            for (Map.Entry<String, String> entry : job.getFullContextTable().entrySet()) {
                StdUtil.println("[" + entry.getKey() + "]->[" + entry.getValue() + "]");
            }
            StdUtil.println(lang.entxt("META_M7", jobId));
        });

        jobsTable.forEach((jobId, job) -> {
            StdUtil.println(lang.entxt("META_M9", jobId));
            StdUtil.println(lang.entxt("META_M10", jobId));
            Map<String, List<Undoable>> undoMap = job.getUndoContainer().undoActions();
            for (Map.Entry<String, List<Undoable>> entry : undoMap.entrySet()) {
                // Each group header carries the key and the number of undo actions it holds,
                // followed by each action's toString.
                StdUtil.println(lang.entxt("META_M12", entry.getKey(), entry.getValue().size()));
                for (Undoable undo : entry.getValue()) {
                    StdUtil.println(undo.toString());
                }
            }
            StdUtil.println(lang.entxt("META_M11", jobId));
        });

    }
}
