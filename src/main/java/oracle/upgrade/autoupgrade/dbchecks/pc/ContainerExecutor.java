/*
 * Runs the post-upgrade checks and then the post-upgrade fixups for one container, on the calling
 * thread. execute reopens the container and reads the cached fixup map, and it stops early when
 * this container has no entries. Otherwise it runs the checks runner and passes that same runner
 * to the fixup runner, which reuses its inspector builder and results, then reopens the container
 * again. Each phase has its own try, so a failed check phase is logged and the fixup phase is
 * still attempted.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.cache.CacheKey;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

public class ContainerExecutor extends BackBone implements Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final String conName;
    private final Stage stage = Stage.POSTCHECKS;
    private final LightPostUpgChecksRunner lcr;
    private final LightPostUpgFixupRunner lfr;

    public ContainerExecutor(String conName,
                             UpgradeConfig uc,
                             UpgLogger logger,
                             int jobId) {
        setJobId(jobId);
        this.logger = logger;
        this.uc = uc;
        this.conName = conName;
        lcr = new LightPostUpgChecksRunner(jobId, logger, uc, conName);
        lfr = new LightPostUpgFixupRunner(jobId, logger, uc, conName);
    }

    public void execute() {
        logger.info(lang.entxt("START"));
        openThePDBInRW();
        logger.info(lang.entxt("DUT_M7", conName));
        List<FxEntry> fixups = getFixUpsForContainer();
        // With nothing to fix, neither checks nor fixups run, the second reopen is skipped and the
        // job details keep the plain container name.
        if (fixups.size() == 0) {
            logger.info(lang.entxt("DUT_M3", conName));
            return;
        }
        String ccName = conName + "-cc";
        try {
            logger.info(lang.entxt("DUT_M5", conName));
            // The details text is retagged per phase: for PDB1 it goes from PDB1 to PDB1-cc here,
            // to PDB1-fx before fixups and to PDB1* at the end. Each replace looks for the
            // previous tag, so the steps must stay in this order.
            updateDetails(getJob().getDetails().replace(conName, ccName));
            lcr.executeCheckInContainer();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        String fxName = conName + "-fx";
        try {
            logger.info(lang.entxt("DUT_M6", conName));
            updateDetails(getJob().getDetails().replace(ccName, fxName));
            // The fixup runner reuses the inspector builder and check results held by lcr, so this
            // must come after the check phase. If that phase failed before setting its builder,
            // this call throws and the error is logged below.
            lfr.executeFixupsInContainer(fixups, lcr);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        openThePDBInRW();
        updateDetails(getJob().getDetails().replace(fxName, conName + "*"));
        logger.info(lang.entxt("END"));
    }

    private void openThePDBInRW() {
        logger.info(lang.txt("START"));
        // The root container is left as it is; only pluggable containers are shut down and
        // reopened in normal restricted mode, with status and open mode logged before and after.
        if (conName.equals("CDB$ROOT")) {
            return;
        }
        try {
            Database db = Database.useSmartDB(logger,
                    uc,
                    stage);
            logger.info(lang.entxt("CE_M1", db.getDbStatus(conName).getColumnVal(), conName));
            logger.info(lang.entxt("CE_M2", db.getDbOpenMode(conName).getColumnVal(), conName));
            db.shutDownDatabase(conName);
            db.dbOpenPdbNormalRestricted(conName);
            logger.info(lang.entxt("CE_M3", db.getDbStatus(conName).getColumnVal(), conName));
            logger.info(lang.entxt("CE_M4", db.getDbOpenMode(conName).getColumnVal(), conName));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        logger.info(lang.txt("END"));
    }

    private List<FxEntry> getFixUpsForContainer() {
        Optional<Object> object = getFromCache(CacheKey.POSTFIXUPS);
        if (!object.isPresent()) {
            logger.info(lang.entxt("DUT_M3", conName));
            return Collections.emptyList();
        }
        // The cached value must be a HashMap keyed by container name; another type makes this cast
        // throw out of execute.
        Map<String, List<FxEntry>> postfixups = (HashMap<String, List<FxEntry>>) object.get();
        logger.info(lang.entxt("FTM_M19", postfixups.size()));
        for (String xconName : postfixups.keySet()) {
            logger.info(lang.entxt("FTM_M20", xconName, postfixups.get(xconName).size()));
        }
        if (!postfixups.containsKey(conName)) {
            logger.info(lang.entxt("DUT_M4", conName));
            return Collections.emptyList();
        }
        return postfixups.get(conName);
    }

    @Override
    public void stopNow() {

    }
}
