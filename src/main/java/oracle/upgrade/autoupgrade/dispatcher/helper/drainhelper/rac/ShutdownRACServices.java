/*
 * Stops every service of the database with the source home's srvctl. action only calls
 * stopServices. Its failures set RAC progress to 0 and are written as a status error, but they are
 * never rethrown, so this step never aborts the job.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3100;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class ShutdownRACServices extends RACWork {

    private final Language lang = Language.getInstance();
    private final DispatcherHelper dispatcherHelper;

    public ShutdownRACServices(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
    }


    @Override
    public void action() throws AutoUpgException {
        stopServices();
    }

    private String listServices() throws AutoUpgException {
        String command = sourceBin + "srvctl";


        List<String> commands = new ArrayList<>(Arrays.asList(
                command,
                "status",
                "service",
                strDB,
                dispatcherHelper.getUc().getDbName()
        ));
        // Passes null in place of a pattern and UPG3100 as the error factory, and returns the
        // srvctl status output as a string.
        String services = process(commands, "", UPG3100::new, null);
        return services.length() > 0 ? services : "";
    }

    private void stopServices() throws AutoUpgException {
        // Both srvctl phrasings for a service that is already down, "is not running" and "is
        // already stopped", are joined by alternation into the one pattern given to process.
        Pattern pattern = Pattern.compile(".*is\\snot\\srunning.*|.*is\\salready\\sstopped.*", Pattern.CASE_INSENSITIVE);
        String command = sourceBin + "srvctl";
        // Example: <sourceBin>srvctl stop service <strDB> <dbName>, which covers all services of
        // that database rather than a named one.
        List<String> commands = new ArrayList<>(Arrays.asList(
                command,
                "stop",
                "service",
                strDB,
                dispatcherHelper.getUc().getDbName()
        ));

        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            process(commands, "", UPG3100::new, pattern);
        } catch (AutoUpgException e) {
            // The caught exception is written with the UPG3100 cause text, and control then
            // returns normally to action.
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3100.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3100.CAUSE"));
        }
    }
}
