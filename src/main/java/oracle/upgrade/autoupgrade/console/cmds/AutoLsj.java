package oracle.upgrade.autoupgrade.console.cmds;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.monitor.JobAutoLsj;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * A command that will print the jobs in a custom format periodically.
 *
 */
public class AutoLsj extends Cmd {


    /**
     * The JobLsj instance.
     */
    private final JobAutoLsj jobAutoLsj;
    /**
     * Indicator that checks the lsj validity.
     */
    private boolean isValidInput = false;

    /**
     * Parameterized constructor.
     *
     * @param cmd The command
     * @param logger The logger firehose
     */
    public AutoLsj(String cmd, UpgLogger logger) {
        jobAutoLsj = JobAutoLsj.getInstance();
        jobAutoLsj.setCmd(cmd);
        jobAutoLsj.setLogger(logger);
    }

    @Override
    public void synchronous() {
        this.isValidInput = jobAutoLsj.validate();
    }

    /**
     * Execute the command 'lsj'.
     */
    @Override
    protected void execute() {
        if (!this.isValidInput) {
            return;
        }

        jobAutoLsj.process();
    }

    @Override
    public boolean detach() {
        return true;
    }
}
