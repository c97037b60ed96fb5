/*
 * Prints a table of the JVM's live threads, one row per thread, holding its id, name and state,
 * sorted by ascending id. The threads come from a snapshot taken with Thread.getAllStackTraces,
 * leaving out those in the thread group named "system".
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;

public final class Tasks extends Cmd {
    private final Language lang = Language.getInstance();

    @Override
    public void execute() {

        final TableBuilder<Thread> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("TB_ID"), Thread::getId);
        tableBuilder.addColumn(lang.txt("TB_NAME"), Thread::getName);
        tableBuilder.addColumn(lang.txt("TB_JOBID"), Thread::getState);

        List<Thread> threadSet = getActiveThreads();

        // Compares ids explicitly, giving the same order as Long.compare, so the lowest id comes
        // first.
        threadSet.sort((t1, t2) -> {
           if (t1.getId() == t2.getId()) {
               return 0;
           } else {
               return t1.getId() < t2.getId() ? -1 : 1;
           }
        });

        StdUtil.println(tableBuilder.createString(threadSet));
    }

    private List<Thread> getActiveThreads() {
        final List<Thread> threadSet = new ArrayList<>();

        // Only the map's keys are used; the stack traces themselves are ignored.
        final Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
            try {
                Thread thread = entry.getKey();
                // Threads in the JVM's "system" group are left out, and the catch below handles
                // the case where there is no group.
                if (!thread.getThreadGroup().getName().equals("system")) {
                    threadSet.add(thread);
                }
            } catch (NullPointerException ignored) {
                // a thread that has terminated meanwhile has no thread group
            }
        }
        return threadSet;
    }
}
