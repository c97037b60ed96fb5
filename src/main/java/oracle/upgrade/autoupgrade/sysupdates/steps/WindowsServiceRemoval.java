/*
 * Post-upgrade step that deletes the database's Windows service through DispUtils, passing a
 * target-side Database handle and the current job id. On any other platform it logs a skip message
 * and returns at once.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispUtils;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class WindowsServiceRemoval
        extends BackBone
        implements PostUpgradeStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public WindowsServiceRemoval(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStep() throws AutoUpgException {

        // Deleting the Windows Service and registry is only valid on Windows
        if (!Constants.IS_WINDOWS) {
            // The skip is logged before START, so a non-Windows run records only WSR_M3, in both
            // its entxt and txt forms.
            logger.info(lang.entxt("WSR_M3"),
                    lang.txt("WSR_M3"));
            return;
        }

        // start
        logger.info(lang.entxt("START"));
        // The handle comes from useTarget, keyed by the job's stage name, rather than from
        // useSource.
        Database database = Database.useTarget(logger, uc, this.getJob().getStageName());
        DispUtils.deleteWindowsService(database,
                uc,
                logger,
                getJob().getJobId());
        logger.info(lang.entxt("END"));

    }

    @Override
    public String getMessage() {
        return lang.entxt("WSR_M2");
    }

    @Override
    public String getDetails() {
        // Reads the same WSR_M1 key as getENDetails, but through txt rather than entxt.
        return lang.txt("WSR_M1");
    }

    @Override
    public String getENDetails() {
        return lang.entxt("WSR_M1");
    }
}
