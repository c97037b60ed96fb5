/*
 * Restarts the source database and reopens its pluggable databases as a rollback step. It does
 * nothing for clusterware-managed databases, or when the work option is not an in-place upgrade.
 * Otherwise Database.useSource builds a handle for the source with the PREUPGRADE stage, and
 * restartDB then openAllPDBsInUC run in that order.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UseOriginalSPFile implements RestoreStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public UseOriginalSPFile(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        if (uc.getRACInfo().isClusterwareResource()) {
            return;
        }
        if (!uc.getWorkOption().isInPlaceUpgrade()) {
            return;
        }
        Database database = Database.useSource(logger, uc, Stage.PREUPGRADE.name());
        // The restart comes first so that the configured PDBs are opened, with logins allowed, on
        // the restarted database.
        database.restartDB(Stage.PREUPGRADE);
        database.openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
        logger.info(lang.entxt("END"));
    }
}
