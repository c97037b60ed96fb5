/*
 * Static helpers for upgrade planning: counting PDBs in a CDB, deriving how many to upgrade at
 * once and in how many batches, sizing extra undo space from the object count, and parsing helpers
 * for resource bundles and bracketed lists. The PDB helpers chain together: num_pdb_batches_upg
 * calls num_pdbs_upg_in_parallel, and both get the count from get_npdbs, so one batch computation
 * runs the count query twice.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * A simple class to hold various static utility methods.
 */
public class SteadyUtils {

    /**
     * Indices 0 to 7 name memory parameters, and MEM_PARAMETER_MAX_SIZE equals their count, 8.
     */
    public static final int DB_CACHE_SIZE = 0, JAVA_POOL_SIZE = 1, SHARED_POOL_SIZE = 2, LARGE_POOL_SIZE = 3,
            STREAMS_POOL_SIZE = 4, PGA_AGGREGATE_TARGET = 5, SGA_TARGET = 6, MEMORY_TARGET = 7,
            MEM_PARAMETER_MAX_SIZE = 8;

    private SteadyUtils() {
        // Private to prevent instantiation.
    }

    /**
     * Get the number of PDBs. If the target database is not a CDB the function will return 0.
     * 
     * @param uc The upgrader configuration being used.
     * @param sql An ExecuteSql object pointing the the CDB$ROOT
     * @param logger The UpgradeLogger to use.
     * @return number of PDBs in the target
     * @throws SQLException If an error occurs quering the information.
     */
    public static int get_npdbs(UpgradeConfig uc, ExecuteSql sql, UpgLogger logger)
            throws SQLException {
        Language lang = Language.getInstance();
        int pdbs;

        if (!uc.isCdb())
            return 0;

        String npdbs;
        String query = "select count(*) from sys.v$pdbs;";
        try {
            // Only the first row is read, trimmed and parsed; a non-numeric value throws
            // NumberFormatException, which is not caught here.
            List<String> iRows = sql.quickSQL("CDB$ROOT", query);
            npdbs = iRows.get(0);
            pdbs = Integer.parseInt(npdbs.trim());
        }
        catch (SQLException e) {
            // The failure is logged and the same SQLException is rethrown, so callers still see
            // it.
            logger.error(lang.entxt("SD_UNKNOWN_PDB_COUNT"), e, lang.txt("SD_UNKNOWN_PDB_COUNT"));
            throw e;
        }

        return pdbs;
    }

    /**
     * Computes the number of PDBs to be upgraded in parallel.
     * 
     * @param uc The upgrader configuration being used.
     * @param sql An ExecuteSql object pointing the the CDB$ROOT
     * @param logger The UpgradeLogger to use.
     * @return the number of PDBs to upgrade in parallel.
     * @throws SQLException If an error occurs getting information from the database.
     */
    public static int num_pdbs_upg_in_parallel(UpgradeConfig uc, ExecuteSql sql, UpgLogger logger)
            throws SQLException {
        int db_n_pdbs, pdbs_para;

        if (!uc.isCdb())
            return 0;

        db_n_pdbs = get_npdbs(uc, sql, logger);

        // With T total threads the limit is T/2: 8 threads and 10 PDBs give 4, and 8 threads and 3
        // PDBs give 3. With one thread T/2 is 0, so this branch is always taken and the result is
        // 1.
        if (db_n_pdbs >= (uc.getCpu().getTotalThreads() / 2))
            if (uc.getCpu().getTotalThreads() == 1)
                pdbs_para = 1;
            else
                pdbs_para = uc.getCpu().getTotalThreads() / 2;
        else
            pdbs_para = db_n_pdbs;

        return pdbs_para;
    }

    /**
     * Determines the number of batches that will be required to upgrade all the PDBs if they are done in parallel.
     * 
     * @param uc The upgrader configuration being used.
     * @param sql An ExecuteSql object pointing the the CDB$ROOT
     * @param logger The UpgradeLogger to use.
     * 
     * @return The number of batches required to upgrade all the PDBs.
     * @throws SQLException If an error occurs getting information from the database.
     */
    public static int num_pdb_batches_upg(UpgradeConfig uc, ExecuteSql sql, UpgLogger logger)
            throws SQLException {
        int db_n_pdbs, pdbs_para, batches;

        if (!uc.isCdb())
            return 0;

        pdbs_para = num_pdbs_upg_in_parallel(uc, sql, logger);

        // A CDB without PDBs needs no batches.
        if (pdbs_para == 0)
            return 0;

        db_n_pdbs = get_npdbs(uc, sql, logger);

        // Rounded up: 10 PDBs at 4 in parallel give 3.
        batches = (db_n_pdbs + pdbs_para - 1) / pdbs_para;

        return batches;
    }

    /**
     * A utility function which checks whether a ResourceBundle holds a key, since a ResourceBundle
     * throws MissingResourceException for unknown keys; the lookup is forced so the error can be caught.
     * 
     * @param key The key being searched for
     * @param params The ResourceBundle to search
     * @return true if the key is present, false otherwise.
     */
    public static boolean containsKey(String key, ResourceBundle params) {
        try {
            // The value is discarded; the call is made only to trigger the exception.
            params.getObject(key);
            return true;
        }
        catch (MissingResourceException e) {
            return false;
        }
    }

    /**
     * Cleans out the [ ] from a list of values and parse out the pipe delimited values
     * 
     * @param rawString List of values
     * 
     * @return The values with the [ ] cleaned out
     * 
     */
    public static List<String> cleanValues(String rawString) {
        // Every [ and ] is removed wherever it appears before splitting on |, so [a|b] gives a and
        // b. The list from Arrays.asList is fixed-size, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(rawString.replaceAll("[\\[\\]]", "").split("\\|"));
    }

    /**
     * This function calculates extra undo needed for objects.
     *
     * @param conName - container name
     * @param sql - SQL Executor
     *
     * @return - extra undo space added to recommendation
     */
    public static long get_addl_undo_space(String conName, ExecuteSql sql) {

        // Each full block of 75000 rows in obj$ adds 40 to the result.
        int undo_space_rows = 75000;
        int undo_space_extra = 40;

        // Get the number of rows in obj$
        String query = "SELECT count(*) FROM sys.obj$;";
        String objCountStr = sql.simpleQueryNoError(conName, query);

        int objCnt;
        // A null answer from simpleQueryNoError counts as zero objects, so the result is 0.
        if (objCountStr != null) {
            objCnt = Integer.parseInt(objCountStr);
        } else {
            objCnt = 0;
        }

        // Dividing before multiplying means partial blocks add nothing: 200000 objects give 2
        // blocks and 80, and any count under 75000 gives 0.
        return (objCnt / undo_space_rows) * undo_space_extra;
    }
}
