package oracle.upgrade.autoupgrade.utils.schema;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Class to check UTLRP progress
 */
public class UtlrpProgressMonitor extends BackBone
{
    // Error code for failed queries that we don't want to warn the user
    // 1089 = oracle shutting down
    // 1090 = oracle shutdown in progress
    // 1219 = database not open
    // 3114 = not connected to Oracle
    private final List<Integer> FILTERED_ERROR_CODES =
            Arrays.asList(1089, 1090, 1219, 3114);
    private final Language lang = Language.getInstance();
    private final ExecuteSql sql;
    private final String conName;
    private final UpgLogger logger;

    private long lastObjCount = Long.MAX_VALUE;

    /**
     * Default constructor
     *
     * @param sql     object to connect to the database
     * @param conName container to run the query in
     * @param logger  object to log
     */
    public UtlrpProgressMonitor(ExecuteSql sql, String conName, UpgLogger logger)
    {
        this.sql = sql;
        this.conName = conName;
        this.logger = logger;
    }

    /**
     * Checks if there is progress comparing with the last call of this method
     *
     * @return {@code true} if there is progress, {@code false} otherwise
     */
    public boolean hasProgess()
    {
        logger.info(lang.entxt("UPM_MSG1", conName));

        Optional<Long> currentObjCount = getInvalidObjCount();
        if (currentObjCount.isPresent() && currentObjCount.get() < lastObjCount)
        {
            lastObjCount = currentObjCount.get();
            return true;
        }

        return false;
    }

    /**
     * Gets number of invalid objects
     *
     * @return {@code Optional<Long>} with the number of invalid objects if
     * it succeeded trying to get it, {@code Optional.empty()} otherwise
     */
    private Optional<Long> getInvalidObjCount()
    {
        String objCount;
        final String objQuery = "SELECT COUNT(*) FROM sys.obj$ WHERE status IN (4, 5, 6);";
        try
        {
            objCount = sql.quickSQL(conName, objQuery).get(0);
            logger.info(lang.entxt("UPM_MSG2", objCount, conName));
            return Optional.of(Long.parseLong(objCount));
        }
        catch (SQLException e)
        {
            if (!FILTERED_ERROR_CODES.contains(e.getErrorCode()))
            {
                logger.warn(lang.entxt("INVALID_OBJECT_COUNT_UNKNOWN"),
                        e,
                        lang.txt("INVALID_OBJECT_COUNT_UNKNOWN"));
            }
        }
        catch (Exception e)
        {
            logger.warn(lang.entxt("INVALID_OBJECT_COUNT_UNKNOWN"),
                    e,
                    lang.txt("INVALID_OBJECT_COUNT_UNKNOWN"));
        }
        return Optional.empty();
    }

    /**
     * Initialize the counter
     */
    public void initialize()
    {
        lastObjCount = getInvalidObjCount().orElse(Long.MAX_VALUE);
    }

    /**
     * Resets the counter again
     */
    public void reset()
    {
        lastObjCount = Long.MAX_VALUE;
    }

    /**
     * Returns the last count of invalid objects
     * @return
     */
    public long getLastObjCount()
    {
        return lastObjCount;
    }
}
