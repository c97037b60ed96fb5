package oracle.upgrade.commons.helpers;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Logs the job configuration for traceability.
 */
public class JobLogger {

    /** Job instance. */
    private final Job job;

    /** Instance of the upgrade configuration. */
    private final UpgradeConfig upgcfg;

    /** Main logger instance. */
    private final UpgLogger logger;

    /** Language of the module. */
    private final Language lang = Language.getInstance();

    /**
     * Basic constructor to log the job
     *
     * @param job    {@link Job} instance currently managing.
     * @param upgcfg {@link UpgradeConfig}
     * @param logger {@link UpgLogger}
     */
    public JobLogger(Job job, UpgradeConfig upgcfg, UpgLogger logger) {
        this.job = job;
        this.upgcfg = upgcfg;
        this.logger = logger;
    }

    /**
     * Activate the logging of the job config
     */
    public void log() {
        logUpgradeConfig();
        GLoginLogger gLoginLogger = new GLoginLogger(upgcfg, logger);
        gLoginLogger.log();
    }

    /**
     * Log the job config at the logger.
     */
    private void logUpgradeConfig() {
        if (this.job.getStage() == Stage.SETUP) {
            this.logger.info(this.lang.entxt("JL_UC", this.job.getJobId(), upgcfg.toString()));
        }
    }
}
