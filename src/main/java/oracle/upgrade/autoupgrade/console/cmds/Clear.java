package oracle.upgrade.autoupgrade.console.cmds;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.io.StdUtil;

/**
 * Concrete command CLEAR.
 * Clears the console screen.
 *
 */
public final class Clear extends Cmd {
    /**
     * ANSI sequence: cursor to home position, then erase the whole screen.
     */
    private static final String CLEAR_SCREEN = "\033[H\033[2J";

    public Clear() {
    }

    @Override
    protected void execute() {
        StdUtil.print(CLEAR_SCREEN);
        System.out.flush();
    }
}
