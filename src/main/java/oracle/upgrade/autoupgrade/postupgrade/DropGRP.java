/*
 * Post-upgrade step that decides whether to drop the GRP and, if so, drops it through Grp.
 * executeStep picks the path from the deploy mode and the config flags, and dropGRP does the work.
 * The outcome goes into dropGRPStatus and dropGRPException, which getDetails and getENDetails
 * later read to build the localized and English reports. The status stays PENDING until
 * executeStep runs.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1515;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DropGRP implements PostUpgradeStep {

    private final Language lang;
    private final Settings settings;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final int jobId;

    /**
     * PENDING until executeStep runs. FAILURE is set only together with dropGRPException, so the
     * detail methods can call toString on it.
     */
    private PostActions.PostStatus dropGRPStatus;
    private Exception dropGRPException;

    public DropGRP(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        this.lang = Language.getInstance();
        this.settings = Settings.getInstance();
        this.dropGRPStatus = PostActions.PostStatus.PENDING;
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.jobId = jobId;
    }

    private void dropGRP() throws AutoUpgException {
        try {
            // For a CDB the drop runs against CDB$ROOT, otherwise against the database SID.
            String conn = upgcfg.isCdb() ? "CDB$ROOT" : upgcfg.getSID();
            Grp grp = new Grp(upgcfg, logger, jobId, false);
            grp.dropGRP(conn);
        } catch (AutoUpgException e) {
            dropGRPStatus = PostActions.PostStatus.FAILURE;
            dropGRPException = e;
            logger.error(lang.entxt("EXCEPTION_ERROR"), e, lang.txt("EXCEPTION_ERROR"));
            throw new UPG1515(e);
        }
        // Reached only when grp.dropGRP returned without throwing.
        dropGRPStatus = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("DROPGRP_MSG"));
        // Drops straight away only in DEPLOY mode when both the drop-after-upgrade and restoration
        // flags are set; otherwise raising compatible can still lead to a drop.
        if (settings.getDepMode().equals(DeployMode.DEPLOY) && (upgcfg.isDropGRPAfterUpgrade() && upgcfg.isRestoration())) {
            dropGRP();
        } else if (upgcfg.isRaiseCompatible()) {
            logger.info(lang.entxt("DROPGRP_COMPATIBLE"));
            compatibleDropGRP();
        } else {
            dropGRPStatus = PostActions.PostStatus.SUCCESS;
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Drops in DEPLOY mode when restoration is on but drop-after-upgrade is off. Example: deploy
     * mode, restoration true, drop flag false, raise compatible true; the first branch of
     * executeStep fails and this branch drops.
     */
    private void compatibleDropGRP() throws AutoUpgException {
        if(settings.getDepMode().equals(DeployMode.DEPLOY) && (!upgcfg.isDropGRPAfterUpgrade() && upgcfg.isRestoration())){
            dropGRP();
        } else {
            dropGRPStatus = PostActions.PostStatus.SUCCESS;
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("DROPGRP_MSG");
    }

    @Override
    public String getDetails() {
        String exceptionDetails = dropGRPStatus == PostActions.PostStatus.FAILURE ? dropGRPException.toString() : lang.txt("NONE");
        return lang.txt("DROPGRP_DETAILS", upgcfg.getDbName(), lang.txt(dropGRPStatus.name()), exceptionDetails);
    }

    @Override
    public String getENDetails() {
        String exceptionDetails = dropGRPStatus == PostActions.PostStatus.FAILURE ? dropGRPException.toString() : lang.entxt("NONE");
        return lang.entxt("DROPGRP_DETAILS", upgcfg.getDbName(), lang.entxt(dropGRPStatus.name()), exceptionDetails);
    }
}
