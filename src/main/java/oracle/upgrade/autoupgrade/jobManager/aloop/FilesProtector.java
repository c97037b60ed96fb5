/*
 * Every 30 seconds, with an extra 15 seconds before the first run, applies file protections
 * through SetProtection to each running job. Jobs that are not monitored are skipped with a debug
 * message only.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

public class FilesProtector extends TimerEvent {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final Settings settings;
    private final SetProtection setProtection;
    public FilesProtector(final Settings settings, final SetProtection setProtection) {
        this.logger = settings.getLogger();
        this.settings = settings;
        this.setProtection = setProtection;
    }

    @Override
    int timer() {
        return 30;
    }

    @Override
    public int initialDelay() {
        return 15;
    }

    @Override
    public void run() {
        // Running jobs exclude those in ERROR, ABORTED or SETUP, so those jobs are never protected
        // here.
        final List<Job> runningJobs = JobsReporter.getRunningJobs();
        for (Job job : runningJobs) {
            logger.debug(lang.entxt("JM_SETPROT", job.getJobId(), job.getDbname()));
            if (!job.isMonitored()) {
                logger.debug(lang.entxt("JM_SETPROT_SKIP", job.getJobId(), job.getDbname()));
            } else {
                // Runs synchronously on the event loop's single worker, so a slow call delays
                // every other timer event.
                setProtection.setProtections(job, settings, logger);
            }
        }
    }
}
