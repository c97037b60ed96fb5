package oracle.upgrade.autoupgrade.utils.schema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Stores context values from jobs.
 */
public class ContextStorage {

    private static final Map<UpgradeConfig, Map<String, String>> jobContextMap = Collections.synchronizedMap(new HashMap<>());
    private final UpgradeConfig upgcfg;
    private final Map<String, String> context;
    private final Path targetPath;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();


    /**
     * Creates a new instance of the class
     * @param job    job from which the context can be obtained
     * @param upgcfg UpgradeConfig instance
     * @param logger UpgLogger
     */
    public ContextStorage(Job job, UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.context = job != null ? job.getFullContextTable() : null;
        this.targetPath = Paths.get(upgcfg.getLogDir(), Directories.TEMP_DIR.val(), Parameters.JOB_CONTEXT.val());
        this.logger = logger;
    }

    /**
     * Retrieves a value from the job context
     * @param key key for the table
     * @return optional with the value
     */
    public Optional<String> getJobContext(String key) {
        return Utilities.getMapValue(getContext(), key);
    }

    /**
     * Retrieves a value from the job context
     * @param key key for the table
     * @return optional with the value
     */
    public Optional<String> getJobContext(ContextValues key) {
        return getJobContext(key.name());
    }

    /**
     * Retrieves the context for the job
     * @return context table
     */
    public Map<String, String> getContext() {
        logger.info(lang.entxt("START"));

        // Check if there's a context associated with this upgrade config
        synchronized (jobContextMap) {
            Map<String, String> context = jobContextMap.get(upgcfg);
            if (context != null) {
                logger.info(lang.entxt("END"));
                return context;
            }
            // If none was found, then get it from the file
            Map<String, String> newContext = getPreviousContext();
            jobContextMap.put(upgcfg, newContext);
            logger.info(lang.entxt("END"));
            return newContext;
        }
    }

    /**
     * Recovers context stored in the file
     * @return Map with the context information or an empty map if there was an issue
     */
    private Map<String, String> getPreviousContext() {
        logger.info(lang.entxt("START"));
        Map<String, String> emptyMap = new ConcurrentHashMap<>();

        if (!Files.exists(targetPath)) {
            logger.info(lang.entxt("CS_M6"));
            logger.info(lang.entxt("END"));
            return emptyMap;
        }

        try {
            logger.info(lang.entxt("CS_M2", targetPath));
            Map<String, String> map =  (Map) ObjectSerializer.deserialize(targetPath.toString(), logger);
            logger.info(lang.entxt("CS_M3", map));
            return map;
        } catch (Exception e) {
            logger.warn(lang.entxt("CS_M5"), e);
            return emptyMap;
        } finally {
            logger.info(lang.entxt("END"));
        }
    }

    /**
     * Stores the job's context table
     */
    public void storeContext() {
        logger.info(lang.entxt("START"));
        if (this.context == null) {
            throw new IllegalStateException();
        }

        synchronized (upgcfg) {
            // Merge the job's context into the stored one and write it to the file
            Map<String, String> newContext = getContext();
            newContext.putAll(this.context);
            try {
                logger.info(lang.entxt("CS_M1", targetPath));
                ObjectSerializer.serialize(newContext, targetPath.toString(), logger);
            } catch (Exception e) {
                logger.warn(lang.entxt("CS_M4"), e);
            } finally {
                logger.info(lang.entxt("END"));
            }

        }
    }

    /**
     * Adds all the previously stored context to the target job.
     * @param targetJob target job to which we will add all context table values
     */
    public void addPreviousContextToJob(Job targetJob) {
        getPreviousContext().forEach(targetJob::addJobContext);
    }

}
