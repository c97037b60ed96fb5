/*
 * Base class for thread-count choices. A subclass picks a wanted number and passes it to
 * calParaThreadNumber, which lowers it to what the processes parameter leaves free. When lowered,
 * the result is never below one. The SQL executor is bound at construction to the source database
 * in the pre stage and to the target otherwise. Both queries share that executor.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.dbinspector.tools.ReleaseConstants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

public abstract class ThreadCalculator {

    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;

    private final UpgLogger logger;

    private final ExecuteSql sql;

    ThreadCalculator(UpgradeConfig uc, UpgLogger logger, Stage stage) {
        this.uc = uc;
        this.logger = logger;
        if(stage.isPre()){
            sql = ExecuteSql.execFromSource(logger, uc);
        }
        else {
            sql = ExecuteSql.execFromTarget(logger, uc);
        }
    }

    abstract public int getThreadCount();

    int calParaThreadNumber(int threadNumber) {
        // findProcessesValue runs before the try, so its own fallback to the release default
        // applies even when the live process count later fails.
        int buffer,parameterProcesses = findProcessesValue();
        int processes;

        try {
            int currentProcesses = getProcessNumber();
            processes = parameterProcesses - currentProcesses;
            // Slots held back: 5 when more than 10 are free, else 3. Example: processes 300 with
            // 280 in use leaves 20 free and a buffer of 5, so at most 15 threads.
            buffer = (processes > 10 ? 5 : 3);
        } catch (Exception e) {
            logger.info(lang.entxt("DBUI_CAL_PARA_1"));
            logger.info(lang.entxt("DBUI_CAL_PARA_2", threadNumber));
            return threadNumber;
        }

        if ((processes - buffer) < threadNumber) {
            int count = processes - buffer;
            // A zero or negative remainder is clamped to 1, so at least one thread still runs.
            int finalCount = Math.max(count, 1);
            logger.info(lang.entxt("DBUI_CAL_PARA_2", finalCount));
            return finalCount;
        }

        logger.info(lang.entxt("DBUI_CAL_PARA_2", threadNumber));
        return threadNumber;
    }

    public int getProcessNumber() throws SQLException {
        // Always counted in CDB$ROOT, unlike the processes parameter, which is read from the SID
        // for a non-CDB.
        String query = "select count(*) from sys.v$process;";
        return Integer.parseInt(sql.quickSQL("CDB$ROOT", query).get(0));
    }

    private int findProcessesValue() {
        String conName = uc.isCdb()?"CDB$ROOT":uc.getSID();

        String cDefaultProcesses = new ReleaseConstants(uc.getTargetVersion()).getReleaseConstants().get("C_DEFAULT_PROCESSES");
        int parameterProcesses;

        try {
            String query = "SELECT value FROM sys.v$parameter WHERE name ='processes';";
            List<String> result = sql.quickSQL(conName, query);
            if (result.isEmpty()) {
                logger.warn(lang.entxt("DBUI_CAL_PARA_3", query));
                parameterProcesses = Integer.parseInt(cDefaultProcesses);
            } else {
                parameterProcesses = Integer.parseInt(result.get(0));
            }
        } catch (SQLException throwables) {
            logger.warn(throwables.getMessage(), throwables);
            parameterProcesses = Integer.parseInt(cDefaultProcesses);
        }
        return parameterProcesses;
    }

}
