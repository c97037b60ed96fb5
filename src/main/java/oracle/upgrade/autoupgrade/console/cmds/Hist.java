package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;

/**
 * Concrete command HIST.
 *
 */
public final class Hist extends Cmd {
    /**
     * Language object.
     */
    private final Language lang = Language.getInstance();
    /**
     * History object.
     */
    private final Map<Integer, String> history;
    /**
     * Global index of history map.
     */
    private final int gIdx;

    /**
     * Constructor.
     *
     * @param history Map of the historical commands
     * @param gIdx    Global index of commands
     */
    public Hist(final Map<Integer, String> history, final int gIdx) {
        this.history = history;
        this.gIdx = gIdx;
    }

    @Override
    protected void execute() {
        if (history.size() == 0) {
            StdUtil.println(lang.entxt("C_EMPTY_HIST"));
            return;
        }
        final List<Integer> list = new ArrayList<>(history.keySet());
        Collections.sort(list);
        final StringBuilder message = new StringBuilder();

        for (final int idx : list) {
            if (idx == gIdx) {
                // The current command index is enclosed in [ and ].
                message.append("[").append(idx).append("] -> ").append(history.get(idx)).append(Constants.NEW_LINE);
                continue;
            }
            // If we have 3 elements in history we will get:
            //  1  -> Exit
            //  2  -> hist
            //  [3] -> hi
            message.append(" ").append(idx).append("  -> ").append(history.get(idx)).append(Constants.NEW_LINE);
        }
        StdUtil.println(message.deleteCharAt(message.length() - 1).toString());
    }
}
