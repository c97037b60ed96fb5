package oracle.upgrade.autoupgrade.utils.dbstate;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1513;
import oracle.upgrade.autoupgrade.utils.errors.UPG1514;
import oracle.upgrade.autoupgrade.utils.errors.UPG1708;
import oracle.upgrade.autoupgrade.utils.errors.UPG1709;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Some database statistics preferences are modified on the source database. Their original values are saved and
 * restored on the target database during the post-upgrade stage
 *
 */
public class DBState implements Serializable, PostUpgradeStep {

    private static final long serialVersionUID = 6274870560754286567L;
    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();
    private final UpgradeConfig upgcfg;
    /**
     * A list with new {@link DBStateItem} instances
     */
    private final List<DBStateItem> dbStateItems = new ArrayList<>();
    private transient UpgLogger logger;
    /**
     * Post-upgrade status
     */
    private transient PostActions.PostStatus dbstateStatus;
    /**
     * Exception from post-upgrade stage, if something fails
     */
    private transient AutoUpgException dbstateException;

    /**
     * Create a new class instance in database on source
     *
     * @param upgcfg upgrade configuration
     * @param logger logger
     */
    public DBState(final UpgradeConfig upgcfg, final UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        dbStateItems.add(new ConcurrentStat(upgcfg, logger));
        this.dbstateStatus = PostActions.PostStatus.PENDING;
    }

    /**
     * Create an uninitialized instance. Its post-upgrade step is reported as failed and is not executed
     */
    public DBState() {
        this.upgcfg = null;
        this.dbstateStatus = PostActions.PostStatus.FAILURE;
        this.dbstateException = new UPG1514();
    }

    /**
     * Fix all the database state on source database
     *
     * @throws AutoUpgException if one {@link DBStateItem} can not be fixed
     */
    public void fixStateOnSource() throws AutoUpgException {
        logger.info(lang.entxt("DBS_SAVING_MSG"));
        var fixResult = true;

        for (final DBStateItem item : dbStateItems) {
            fixResult = item.fixStateOnSource() && fixResult;
        }

        if (!fixResult) {
            throw new UPG1708();
        }
    }

    /**
     * Reset all the database state on target database
     *
     * @throws AutoUpgException if one {@link DBStateItem} can not be reset
     */
    private void resetStateOnTarget() throws AutoUpgException {
        logger.info(lang.entxt("DBS_RESETTING_MSG"));

        boolean resetResult = true;

        for (final DBStateItem item : dbStateItems) {
            resetResult = item.resetStateOnTarget() && resetResult;
        }

        if (!resetResult) {
            this.dbstateStatus = PostActions.PostStatus.FAILURE;
            this.dbstateException = new UPG1513();
            throw dbstateException;
        }

        this.dbstateStatus = PostActions.PostStatus.SUCCESS;
    }

    /**
     * Serialize the db state
     *
     * @throws AutoUpgException if the state can not ve saved
     */
    public void serialize() throws AutoUpgException {
        try {
            logger.info(lang.entxt("DBS_SERIALIZE", getTargetLocation(upgcfg), upgcfg.getDbName()));
            ObjectSerializer.serialize(this, getTargetLocation(upgcfg), logger);
        } catch (final IOException e) {
            logger.warn(lang.entxt("DBS_SERIALIZE_ERR", getTargetLocation(upgcfg), upgcfg.getDbName()), e);
            throw new UPG1709();
        }
    }

    /**
     * Deserialize a {@link DBState} object
     *
     * @param logger logger
     * @param upgcfg  upgrade configuration
     * @return a {@link DBState } object
     * @throws AutoUpgException if the state can not be restored
     */
    public static DBState deserialize(final UpgLogger logger, final UpgradeConfig upgcfg) throws AutoUpgException {
        final Language lang = Language.getInstance();
        DBState dbState;

        try {
            logger.info(lang.entxt("DBS_DESERIALIZE", getTargetLocation(upgcfg)));
            dbState = (DBState) ObjectSerializer.deserialize(getTargetLocation(upgcfg), logger);
        } catch (final IOException e) {
            logger.warn(lang.entxt("DBS_DESERIALIZE_ERR", getTargetLocation(upgcfg)), e);
            throw new UPG1514(e);
        }

        dbState.logger = logger;
        dbState.dbstateStatus = PostActions.PostStatus.PENDING;
        dbState.dbstateException = null;
        for (final DBStateItem item : dbState.dbStateItems) {
            item.setLogger(logger);
        }

        return dbState;
    }

    /**
     * Return the location where the object {@link DBState } is saved
     *
     * @param upgcfg upgrade configuration
     * @return a String with the location
     */
    private static String getTargetLocation(final UpgradeConfig upgcfg) {
        return Paths.get(upgcfg.path(Directories.TEMP_DIR.name()),
                        Parameters.DB_STATE.val() + "_" + upgcfg.getDbName())
                .toString();
    }

    /**
     * Execute the post-upgrade restore statistics gathering preferences state stage
     *
     * @throws AutoUpgException if the state cannot be reset on target
     */
    @Override
    public void executeStep() throws AutoUpgException {
        // If object cannot be deserialized, do not try to run the post-upgrade step
        if (this.dbstateException != null
                && this.dbstateException instanceof UPG1514) {
            return;
        }

        resetStateOnTarget();
    }

    /**
     * Message to display for the post-upgrade step
     *
     * @return a string message
     */
    @Override
    public String getMessage() {
        return lang.txt("DBS_POSTUPGRADE_MSG");
    }

    /**
     * Details to display for the post-upgrade step
     *
     * @return a string with the details
     */
    @Override
    public String getDetails() {
        final String exceptionDetails = dbstateStatus == PostActions.PostStatus.FAILURE
                ? dbstateException.toString()
                : lang.txt("NONE");
        return lang.txt("DBS_POSTUPGRADE_DETAILS", lang.txt(dbstateStatus.name()), exceptionDetails);
    }

    /**
     * Details to display for the post-upgrade step (in English)
     *
     * @return a string with the details
     */
    @Override
    public String getENDetails() {
        final String exceptionDetails = dbstateStatus == PostActions.PostStatus.FAILURE
                ? dbstateException.toString()
                : lang.entxt("NONE");
        return lang.entxt("DBS_POSTUPGRADE_DETAILS", lang.entxt(dbstateStatus.name()), exceptionDetails);
    }
}
