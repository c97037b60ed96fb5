/*
 * Base for the startup flows. Each subclass does its work in executeWorkFlow, and saveJobData
 * builds a job blueprint and registers it in the shared jobsTable under its ID.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

abstract public class AbstractFlow {

    abstract void executeWorkFlow();

    void saveJobData(int jobId, UpgradeConfig uc) {
        Job currentJob = JobManagerUtils.createJobBluePrint(jobId, uc);
        AutoUpgMain.jobsTable.put(jobId, currentJob);
    }
}
