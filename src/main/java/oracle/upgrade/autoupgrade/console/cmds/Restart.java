/*
 * Shows only a spinning progress bar labelled with the command text, advancing it from 0 to 100
 * with a 45 ms pause per step, about 4.5 seconds. An interrupt prints the stack trace and ends the
 * loop early.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.ProgressBar;

public final class Restart extends Cmd {

    private final String cmd;

    public Restart(String cmd) {
        this.cmd = cmd;
    }

    @Override
    protected void execute() {
        ProgressBar pb = new ProgressBar("RESTARTING " + this.cmd, "SPIN");
        pb.start();

        try {
            for (int x = 0; x <= 100; x++) {
                pb.setProgress(x);
                Thread.sleep(45);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
