package oracle.upgrade.autoupgrade.utils.schema;

public enum Parameters
{
    // SETTINGS buffer
    SETTINGS("oBuffer"),
    // JOBS MANAGER buffers
    JOBS_TABLE("upgradeJobs.bin"),
    JOBS_INDEX("jmBuffer"),
    // INTERNAL DEFAULT CONFIG FILE
    DEFAULT_INTERNAL_CONFIG("autoupg.cfg"),
    // Database state backup
    DB_STATE("dbstate"),
    // Job context
    JOB_CONTEXT("job_context");

    private String value;

    Parameters(final String value)
    {
        this.value = value;
    }

    public String val()
    {
        return this.value;
    }

}
