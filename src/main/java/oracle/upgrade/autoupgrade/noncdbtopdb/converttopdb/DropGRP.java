package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;

public class DropGRP extends AbstractNonCDBToPDB {

    /**
     * Creates a wrapper instance representing action of dropping the restore point
     * on the plugged in PDB.
     *
     * @param nonCDBToPDBProperties with the dependencies for facilitating the action of dropping
     *                              the restore point on the plugged in PDB.
     */
    public DropGRP(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    /**
     * Drops the guaranteed restore point of the database when restoration is
     * enabled and the restore point is not configured to be dropped after the
     * upgrade.
     * Consult the class <code>Grp</code> for more information on the actual logic
     * used to drop the restore point.
     */
    @Override
    public void action() throws AutoUpgException {

        if (!this.upgcfg.isRestoration() || this.upgcfg.isDropGRPAfterUpgrade()) {
            return;
        }

        this.updateMessageAndDetails(this.lang.txt("STARTING_DROP_OF_GRP_MSG"),
                this.lang.txt("STARTING_DROP_OF_GRP"));
        this.upgLogger.info(this.lang.entxt("STARTING_DROP_OF_GRP"));
        final Grp grp = new Grp(this.upgcfg, this.upgLogger, this.getNonCDBToPDBProperties().getConvertJob(), false);
        grp.dropGRP(this.upgcfg.getDbName());
        this.updateMessage(this.lang.txt("END_DROP_OF_GRP"));
        this.upgLogger.info(this.lang.entxt("END_DROP_OF_GRP"));

    }

}
