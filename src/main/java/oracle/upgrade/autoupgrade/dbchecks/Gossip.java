/*
 * Background monitor that shows live progress of a job's checks or fixups. The constructor
 * prepares the inspector with gossipInit and uses the stage to choose between the checks view and
 * the fixups view. run polls once a second until the inspector lets monitoring start or the job is
 * aborted. It then polls every three seconds, rebuilding a status table and a remaining-count
 * message whenever the pending count changes. Rows come from the inspector's checks queue or
 * fixups queue, one per container entry.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

class Gossip extends BackBone implements Runnable {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final DBUpgradeInspector dbUpgradeInspector;
    /**
     * True only for PRECHECKS and POSTCHECKS; every other stage is shown as fixups.
     */
    private final boolean checks;

    /**
     * Holds one display row; createTable maps its three getters to the table's columns.
     */
    private static class TableRow {
        private final String conName;
        private final String name;
        private final String colVal;

        TableRow(String conName, String name, String colVal) {
            this.conName = conName;
            this.name = name;
            this.colVal = colVal;
        }

        String getName() {
            return name;
        }

        String getColVal() {
            return colVal;
        }

        String getConName() {
            return conName;
        }
    }

    Gossip(int jobId, DBUpgradeInspector dbUpgradeInspector, Stage stage, UpgradeConfig uc, UpgLogger logger) {
        setJobId(jobId);
        // For example, job 5 is named rep_checks-5.
        setName("rep_checks-" + jobId);
        this.dbUpgradeInspector = dbUpgradeInspector;
        checks = stage == Stage.PRECHECKS || stage == Stage.POSTCHECKS;
        this.uc = uc;
        this.logger = logger;
        // Called in the constructor, so the inspector is prepared before run starts polling it.
        dbUpgradeInspector.gossipInit();
    }

    @Override
    public void run() {
        //Wait until the inspector allows monitoring to start or the job is aborted.
        String sid = uc.getSID();
        logger.info(lang.entxt("GOSSIP_START", sid));
        try {
            // The loop also ends on abort, so an aborted job still goes on to read the total job
            // count.
            while (!dbUpgradeInspector.canGossipStart() && !dbUpgradeInspector.hasBeenAborted()) {
                TimeUnit.SECONDS.sleep(1);
            }
        } catch (InterruptedException e) {
            logger.info(lang.entxt("GOSSIP_INTERRUPT", sid));
            Thread.currentThread().interrupt();
            return;
        }
        //We know now that checks are in motion and we can start monitoring them.
        long totalJobs = dbUpgradeInspector.getTotalJobs();
        // With no jobs, the message is cleared and monitoring ends at once.
        if (totalJobs == 0) {
            updateMessage("");
            logger.info(lang.entxt("ADF_M2", totalJobs));
            return;
        }
        logger.info(lang.entxt("GOSSIP_MONITOR", sid));
        // If the count is already 0, the loop is skipped and only the message is cleared.
        long currentCount = dbUpgradeInspector.getPendingTasks().getCount();
        boolean messageUpdated = false;
        try {
            while (currentCount != 0 && !dbUpgradeInspector.hasBeenAborted()) {
                long newCount = dbUpgradeInspector.getPendingTasks().getCount();
                // messageUpdated forces a first table even when the count has not moved. For
                // example, 4 pending of 10 produces REMAINING with 4 and 10.
                if (newCount != currentCount || !messageUpdated) {
                    generateTable();
                    currentCount = newCount;
                    updateMessage(lang.entxt("REMAINING", currentCount, totalJobs));
                    messageUpdated = true;
                }
                TimeUnit.SECONDS.sleep(3);
            }
            // Reached only on a normal exit; an interrupt leaves the last message in place.
            updateMessage("");
        } catch (InterruptedException ie) {
            logger.info(lang.entxt("GOSSIP_INTERRUPT", sid));
            Thread.currentThread().interrupt();
        }
        logger.info(lang.entxt("GOSSIP_END", sid));
    }

    private void generateTable() {
        if (checks) {
            generateChecksTable();
        } else {
            generateFixupsTable();
        }
    }

    private void generateChecksTable() {
        try {
            Multimap<String, ResultGear> checksQueue = dbUpgradeInspector.getChecksQueue();
            TableBuilder<TableRow> table = createTable();
            List<TableRow> rows = new ArrayList<>();
            for (String conName : checksQueue.keySet()) {
                for (ResultGear gear : checksQueue.values(conName)) {
                    // A check that failed to execute shows RUNTIME_ERR in place of its status.
                    if (gear.isExecutionError()) {
                        rows.add(new TableRow(gear.getConName(), gear.getCheckName(), "RUNTIME_ERR"));
                    } else {
                        rows.add(new TableRow(gear.getConName(), gear.getCheckName(), gear.getStatus()));
                    }
                }
            }
            // An empty queue leaves the previous details untouched.
            if (rows.size() != 0) {
                updateDetails(table.createString(rows));
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }

    private void generateFixupsTable() {
        Multimap<String, FixupResult> checksQueue = dbUpgradeInspector.getFixupsQueue();
        List<TableRow> rows = new ArrayList<>();
        TableBuilder<TableRow> table = createTable();
        for (String conName : checksQueue.keySet()) {
            for (FixupResult fr : checksQueue.values(conName)) {
                if (fr.isRuntimeError()) {
                    rows.add(new TableRow(fr.getConName(), fr.getCheckName(), "RUNTIME_ERR"));
                } else {
                    rows.add(new TableRow(fr.getConName(), fr.getCheckName(), fr.getStatus()));
                }
            }
        }
        if (rows.size() != 0) {
            updateDetails(table.createString(rows));
        }
    }

    private TableBuilder<TableRow> createTable() {
        TableBuilder<TableRow> table = new TableBuilder<>();
        String columnHeader1;
        // The first header depends on whether the database is a CDB, and the second on whether
        // checks or fixups are shown.
        if (uc.isCdb()) {
            columnHeader1 = "CONTAINER";
        } else {
            columnHeader1 = "DATABASE";
        }
        table.addColumn(columnHeader1, TableRow::getConName);
        if (checks) {
            table.addColumn("CHECK", TableRow::getName);
        } else {
            table.addColumn("FIXUP", TableRow::getName);
        }
        table.addColumn("STATUS", TableRow::getColVal);

        return table;
    }
}
