/*
 * Prints the restore queue as a table of job id and restore state, sorted by job id, with a total
 * line. An empty queue prints only a nothing-queued message.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.RestoreObj;
import oracle.upgrade.commons.pojos.TaskState;

public final class Lsr extends Cmd {
    private final Language lang = Language.getInstance();

    @Override
    protected void execute() {
        if (AutoUpgMain.restoreQueue.size() == 0) {
            StdUtil.println(lang.entxt("RQ_NOTHING"));
            return;
        }

        final TableBuilder<RestoreObj> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("TB_JOBID"), RestoreObj::getJobId);
        tableBuilder.addColumn(lang.txt("TB_STATUS"), RestoreObj::getStatus);
        final List<RestoreObj> objList = new ArrayList<>();
        for (Map.Entry<Integer, TaskState> e : AutoUpgMain.restoreQueue.entrySet()) {
            // Each queue entry becomes a row holding the key and the TaskState name, so the status
            // column shows names such as QUEUED.
            objList.add(new RestoreObj(e.getKey(), e.getValue().name()));
        }
        // Sorting gives a fixed job-id order regardless of the queue map's iteration order.
        objList.sort(Comparator.comparing(RestoreObj::getJobId));
        StdUtil.println(tableBuilder.createString(objList) + System.lineSeparator() + lang.entxt("RQ_TOTAL", objList.size()));
    }
}
