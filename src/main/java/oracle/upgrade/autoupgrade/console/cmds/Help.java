package oracle.upgrade.autoupgrade.console.cmds;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;

/**
 * Concrete command HELP.
 *
 */
public final class Help extends Cmd {
    /**
     * Language instance.
     */
    private final Language lang = Language.getInstance();
    /**
     * The EXIT command.
     */
    private final String EXIT_COMMAND;

    /**
     * Parameterized constructor.
     *
     * @param exit_command The exit command
     */
    public Help(final String exit_command) {
        EXIT_COMMAND = exit_command;
    }

    @Override
    protected void execute() {
        StdUtil.println(lang.txt("CONSOLE_HELP_TEXT", EXIT_COMMAND));
    }
}
