/*
 * Picks and runs the startup flow. A first execution schedules new jobs, a system restore queues
 * restore commands, and any other run resumes saved jobs. The jobs map is handed to the scheduling
 * flows, which fill it, and getJobs returns that same map.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public final class JobsStarter {

    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();
    private final Map<String, AbstractJob> jobs = new HashMap<>();
    private final ScheduledExecutorService scheduler;
    private final UpgLogger logger;
    private final BlockingQueue<String> cmdQueue;
    private final String EXIT_COMMAND;

    public JobsStarter(ScheduledExecutorService scheduler, UpgLogger logger, BlockingQueue<String> cmdQueue, String EXIT_COMMAND) {
        this.scheduler = scheduler;
        this.logger = logger;
        this.cmdQueue = cmdQueue;
        this.EXIT_COMMAND = EXIT_COMMAND;
    }

    /**
     * First execution takes precedence, and the restore setting is checked only on later runs.
     * Only the restore flow receives the command queue and the exit command.
     */
    public void startMainFlow() {
        AbstractFlow flow;
        if (settings.isFirstExecution()) {
            logger.info(lang.entxt("JS_16"));
            flow = new FirstExecutionFlow(logger, scheduler, jobs);
        } else {
            if (settings.isSystemRestore()) {
                logger.info(lang.entxt("JM_10"));
                flow = new SystemRestoreFlow(logger, cmdQueue, EXIT_COMMAND);
            } else {
                logger.info(lang.entxt("JS_17"));
                flow = new ReExecutionFlow(logger, scheduler, jobs);
            }
        }
        flow.executeWorkFlow();
    }

    public Map<String, AbstractJob> getJobs() {
        return jobs;
    }

}
