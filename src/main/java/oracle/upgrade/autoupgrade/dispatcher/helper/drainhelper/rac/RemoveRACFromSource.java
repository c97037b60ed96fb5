/*
 * Unregisters the source database from the cluster with "<sourceHome>/bin/srvctl remove database
 * <-db|-d> <dbName> -force". Output saying the database resource could not be found or handled is
 * given to the process executor as the pattern to ignore. A failure is recorded as UPG3114 with
 * progress 0 and not rethrown, so action() always returns normally.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3114;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * RemoveRAC.
 */
public class RemoveRACFromSource extends RACWork {

    /**
     * Multilingual support.
     */
    private final Language lang = Language.getInstance();
    /**
     * Dispatcher Helper.
     */
    private final DispatcherHelper dispatcherHelper;

    /**
     * RemoveRAC.
     * @param dispatcherHelper dispatcherHelper.
     * @param selectDB selectDB
     */
    public RemoveRACFromSource(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper,selectDB);
        // A separate reference is kept here because the base class holds its dispatcher helper in
        // a private field.
        this.dispatcherHelper = dispatcherHelper;
    }

    /**
     * action
     * @throws AutoUpgException AutoUpgException
     */
    @Override
    public void action() throws AutoUpgException {
        removeDBFromSource();
    }

    /**
     * Remove the source database from RAC.
     * @throws AutoUpgException AutoUpgException
     */
    private void removeDBFromSource() throws AutoUpgException {
        // The pattern matches lines like "the resource for database ... could not ..." in any
        // case, anywhere in a line.
        Pattern pattern = Pattern.compile(".*the\\sresource\\sfor\\sdatabase.*\\scould\\snot.*", Pattern.CASE_INSENSITIVE);
        String command = sourceBin + srvctl;
        List<String> commands = new ArrayList<>(Arrays.asList(command, "remove",
                "database", strDB, dispatcherHelper.getUc().getDbName(), "-force"));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            process(commands, "", UPG3114::new, pattern);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("UPG3114.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("UPG3114.CAUSE"));
        }
    }
}
