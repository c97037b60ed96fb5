package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.RACStatic;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;

/**
 * Helper class that removes the RAC configuration of the source database.
 */
public class RemoveRACFromSource extends AbstractNonCDBToPDB {
    public RemoveRACFromSource(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        // Nothing to do on Windows
        if (Constants.IS_WINDOWS) {
            return;
        }
        upgLogger.info(lang.entxt("START"));
        removeRACInSource();
        upgLogger.info(lang.entxt("STOP"));
    }

    /**
     * Removes the RAC configuration of the source database
     *
     * @throws AutoUpgException any error raised while removing the RAC configuration
     */
    private void removeRACInSource() throws AutoUpgException {
        Database dbn = Database.useSource(upgLogger, upgcfg, getJob().getStageName());
        DispatcherHelper dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder()
                .db(dbn)
                .uc(upgcfg)
                .logger(upgLogger)
                .job(getJob().getJobId())
                .build();

        upgLogger.info(lang.entxt("START"));
        RACStatic.removeRACSource(dispatcherHelper);
        upgLogger.info(lang.entxt("STOP"));
    }
}
