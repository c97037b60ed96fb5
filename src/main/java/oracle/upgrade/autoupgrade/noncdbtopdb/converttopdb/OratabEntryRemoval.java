package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.Oratab;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * After DB upgrade is completed, cleans up source DB entry from oratab.
 */
public class OratabEntryRemoval extends AbstractNonCDBToPDB {
    /**
     * Handler that helps remove db oratab entry.
     */
    private final Oratab oratab;

    /**
     * Constructor
     *
     * @param nonCDBToPDBProperties properties of the non-CDB to PDB conversion
     */
    public OratabEntryRemoval(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        this.oratab = Oratab.removeSourceEntry(getJob().getJobId(), upgcfg, this.upgLogger);
    }

    @Override
    public void action() throws AutoUpgException {
        this.oratab.executeStep();
    }
}
