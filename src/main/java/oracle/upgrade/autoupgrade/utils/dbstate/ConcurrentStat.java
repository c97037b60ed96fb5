package oracle.upgrade.autoupgrade.utils.dbstate;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The Concurrent stat item saves and restores the DBMS_STATS ' CONCURRENT ' preference. CONCURRENT is set OFF on
 * the source database and restored to its original value on the target database
 */
class ConcurrentStat extends DBStateItem {

    private static final long serialVersionUID = -1600383727581739185L;
    private final Language lang = Language.getInstance();
    /**
     * Map with concurrent values. This map keeps the original concurrent values for each container DB or
     * just for non-CDBs
     */
    private final Map<String, String> concurrentStats = new HashMap<>();
    /**
     * database name
     */
    private final String dbName;

    /**
     * Create an instace of the {@link ConcurrentStat } class
     *
     * @param upgcfg Upgrade configuration
     * @param logger Logger
     */
    ConcurrentStat(final UpgradeConfig upgcfg, final UpgLogger logger) {
        super(upgcfg, logger);
        this.dbName = upgcfg.getDbName();
        final ExecuteSql source = ExecuteSql.execFromSource(logger, upgcfg);

        if (upgcfg.isCdb()) {
            if (upgcfg.isIncludeCDBRoot()) {
                concurrentStats.put("CDB$ROOT", getConcurrentValue(source, null));
            }

            for (final String conName : upgcfg.getPdbNamesList(Stage.DRAIN)) {
                concurrentStats.put(conName, getConcurrentValue(source, conName));
            }
        } else {
            concurrentStats.put(upgcfg.getSID(), getConcurrentValue(source, null));
        }
    }

    /**
     * Fix concurrent stats on source
     *
     * @return TRUE if the stats were fixed sucessfully. FALSE othewise
     */
    @Override
    boolean fixStateOnSource() {
        return fixConcurrentValue();
    }

    /**
     * Reset concurrent stats on target
     *
     * @return TRUE if the stats were reset sucessfully. FALSE othewise
     */
    @Override
    boolean resetStateOnTarget() {
        return resetConcurrentValue();
    }

    /**
     * Return the concurrent value fron database
     *
     * @param db datbase
     * @param conName container DB name
     * @return concurrent value
     */
    private String getConcurrentValue(final ExecuteSql db, final String conName) {
        final var displayConName = conName != null ? conName : "";

        logger.info(lang.entxt("DBS_CONCURRENT_GET", dbName, displayConName));
        String concurrentValue = db.simpleQueryNoError(conName, "SELECT UPPER(DBMS_STATS.GET_PREFS('CONCURRENT')) "
                + "FROM sys.dual;");

        if (concurrentValue == null) {
            concurrentValue = "";
            logger.warn(lang.entxt("DBS_CONCURRENT_PREF_ERR", dbName, displayConName));
        }

        logger.info(lang.entxt("DBS_CONCURRENT_PREF", dbName, displayConName, concurrentValue));
        return concurrentValue;
    }

    /**
     * Set the concurrent value using the value passed as a parameter in the database passed as
     * a parameter (conName is null for a non-CDB and for CDB$ROOT)
     *
     * @param newValue new concurrent value
     * @param sql database
     * @param conName container db name
     * @return TRUE if the operation is OK. FALSE otherwise
     */
    private boolean setConcurrentValue(final String newValue, final ExecuteSql sql, final String conName) {
        final var displayConName = conName != null ? conName : "";

        try {
            logger.info(lang.entxt("DBS_CONCURRENT_SET", dbName, displayConName, newValue));
            sql.quickSQL(conName, "EXEC DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT', '" + newValue + "');");
        } catch (final SQLException e) {
            logger.warn(lang.entxt("DBS_CONCURRENT_SET_ERR", newValue, dbName, displayConName));
            return false;
        }

        return true;
    }

    /**
     * Set CONCURRENT stat to OFF.
     * If database is a CDB, the value is set for CDB$ROOT and for each PDB processed
     *
     * @return TRUE if the operation is OK. FALSE othewise
     */
    private boolean fixConcurrentValue() {
        final var source = ExecuteSql.execFromSource(logger, upgcfg);
        var fixOK = true;

        for (final String conName : concurrentStats.keySet()) {
            logger.info(lang.entxt("DBS_FIX_CONCURRENT", conName));
            final String currentValue = concurrentStats.get(conName);

            if (Arrays.asList("OFF", "FALSE").contains(currentValue)) {
                logger.info(lang.entxt("DBS_CONCURRENT_SET_NOT_NEEDED", conName, currentValue));
                continue;
            }

            // Call setConcurrentValue for the correct container
            fixOK = setConcurrentValue("OFF",
                    source,
                    (upgcfg.isCdb() && !conName.equals("CDB$ROOT") ? conName : null)) && fixOK;
        }

        return fixOK;
    }

    /**
     * Reset the CONCURRENT stat to the value saved
     *
     * @return TRUE if the operation is OK. FALSE othewise
     */
    private boolean resetConcurrentValue() {
        final var target = ExecuteSql.execFromTarget(logger, upgcfg);
        var resetOK = true;

        for (final Map.Entry<String, String> entry : concurrentStats.entrySet()) {
            final String conName = Utilities.adjustPdbNameFromSource(upgcfg, entry.getKey(), logger);

            logger.info(lang.entxt("DBS_RESET_CONCURRENT", conName));
            final String originalValue = entry.getValue();

            if (Arrays.asList("OFF", "FALSE").contains(originalValue)) {
                logger.info(lang.entxt("DBS_CONCURRENT_SET_NOT_NEEDED", conName, originalValue));
                continue;
            }

            // Call setConcurrentValue for the correct container
            resetOK = setConcurrentValue(originalValue,
                    target,
                    (upgcfg.isCdb() && !conName.equals("CDB$ROOT") ? conName : null)) && resetOK;
        }

        return resetOK;
    }
}
