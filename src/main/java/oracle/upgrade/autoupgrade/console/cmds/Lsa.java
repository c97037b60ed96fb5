/*
 * Prints the abort request queue as a table of job id and task state, sorted by job id, followed
 * by a total count.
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

/**
 * Concrete command LSA.
 * LSA -> List of Aborts
 *
 */
public final class Lsa extends Cmd {
    /**
     * Language object.
     */
    private final Language lang = Language.getInstance();

    /**
     * Method executes the LSA command.
     */
    @Override
    protected void execute() {
        // An empty queue prints a short notice and no table.
        if (AutoUpgMain.abortQueue.size() == 0) {
            StdUtil.println(lang.entxt("AQ_NOTHING"));
            return;
        }
        final TableBuilder<RestoreObj> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("TB_JOBID"), RestoreObj::getJobId);
        tableBuilder.addColumn(lang.txt("TB_STATUS"), RestoreObj::getStatus);
        final List<RestoreObj> objList = new ArrayList<>();
        // Each queue entry becomes a row holding the job number and the name of its TaskState, for
        // example 101 and QUEUED.
        for (final Map.Entry<Integer, TaskState> e : AutoUpgMain.abortQueue.entrySet()) {
            objList.add(new RestoreObj(e.getKey(), e.getValue().name()));
        }
        // Rows are sorted by job id so the table order does not depend on the map's iteration
        // order.
        objList.sort(Comparator.comparing(RestoreObj::getJobId));
        // The total equals the number of rows, which is the queue size read at this moment.
        StdUtil.println(tableBuilder.createString(objList) + System.lineSeparator() + lang.entxt("RQ_TOTAL", objList.size()));
    }
}
