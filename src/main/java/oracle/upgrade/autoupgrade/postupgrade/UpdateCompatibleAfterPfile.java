/*
 * Post-upgrade step that raises compatible in the after-upgrade pfile through RaiseCompatible when
 * the config asks for it, and otherwise simply reports success. executeStep sets
 * UpdateCompatibleStatus and copies RaiseCompatible's error text. getDetails and getENDetails show
 * that text when the status is FAILURE.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.ZipUtils;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class UpdateCompatibleAfterPfile extends BackBone implements PostUpgradeStep {

	private final UpgradeConfig uc;
	private final UpgLogger logger;
	private PostActions.PostStatus UpdateCompatibleStatus;
	private String errorMsg;
	
    public UpdateCompatibleAfterPfile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.UpdateCompatibleStatus = PostActions.PostStatus.PENDING;
        this.errorMsg = "";
        this.uc = uc;
        this.logger = logger;
        setJobId(jobId);  
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(ZipUtils.lang.entxt("START"));
        // With raise-compatible off, the step does nothing and counts as a success.
        if (!uc.isRaiseCompatible()) {
            UpdateCompatibleStatus = PostActions.PostStatus.SUCCESS;
            logger.info(ZipUtils.lang.entxt("STOP"));
            return;
        }

        RaiseCompatible compatible = new RaiseCompatible(uc, logger);
        // A UPG1500 from a missing pfile passes out of the step, leaving the status PENDING and
        // errorMsg empty.
        UpdateCompatibleStatus = compatible.raiseCompatible() ? PostActions.PostStatus.SUCCESS : PostActions.PostStatus.FAILURE;
        
        errorMsg = compatible.getErrorMsg();

        // Records the task in the job context under COMPATIBLE_PARAMETER_TASK with the SUCCESS
        // value.
        addJobContext("COMPATIBLE_PARAMETER_TASK", String.valueOf(PostActions.PostStatus.SUCCESS));
        logger.info(ZipUtils.lang.entxt("STOP"));

    }


    @Override
    public String getMessage() {
        return ZipUtils.lang.txt("COMPA_MSG");
    }

    @Override
    public String getDetails() {
    	// errorMsg is shown only on FAILURE; otherwise the localized NONE text is shown.
    	String details = UpdateCompatibleStatus == PostActions.PostStatus.FAILURE ? errorMsg : ZipUtils.lang.txt("NONE");
        return ZipUtils.lang.txt("COMPA_DETAILS", uc.getDbName(), ZipUtils.lang.txt(UpdateCompatibleStatus.name()),details);
    }

    @Override
    public String getENDetails() {
    	String details = UpdateCompatibleStatus == PostActions.PostStatus.FAILURE ? errorMsg : ZipUtils.lang.entxt("NONE");
        return ZipUtils.lang.entxt("COMPA_DETAILS", uc.getDbName(), ZipUtils.lang.entxt(UpdateCompatibleStatus.name()),details);
    }

}
