package oracle.upgrade.commons.pojos;

/**
 * POJO for a job id and the state of the task queued for it (restore or abort queues).
 */
public class RestoreObj {
    private final int jobId;
    private final String status;

    public RestoreObj(int jobId, String status) {
        this.jobId = jobId;
        this.status = status;
    }

    public int getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }
}
