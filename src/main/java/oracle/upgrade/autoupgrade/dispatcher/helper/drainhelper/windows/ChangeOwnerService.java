/*
 * Switches the logon account of the source database's Windows service to LocalSystem with sc
 * config. The command runs through a generated .cmd file or, if that file could not be written, as
 * a direct sc call; either way the inherited process helper receives UPG1705 as its error.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1705;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Change Windows Service Owner class.
 *
 */
public class ChangeOwnerService extends WindowsWork {
    private final Language lang = Language.getInstance();

    /**
     * Parametrized constructor.
     *
     * @param dispatcherHelper dispatcher helper
     * @param selectDB         origin database
     */
    public ChangeOwnerService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    /**
     * Executes this workflow action.
     *
     * @throws AutoUpgException         if process fails
     */
    @Override
    public void action() throws AutoUpgException {
        // The full sc command is written to <temp dir>/changeownerservice<sid>.cmd, so SID ORCL
        // gives changeownerserviceorcl.cmd. A null return means the old file could not be deleted
        // or the write failed, and that error has already been logged.
        String cmdFileName = new CreateWindowsCommandFile(dispatcherHelper, selectDB)
                .createWindowsCmdFile("sc config \"" + sourceSvcName + "\" obj= \"LocalSystem\"",
                        "changeownerservice");
        List<String> runCommand = new ArrayList<>();
        if (cmdFileName != null) {
            runCommand.addAll(Collections.singletonList(cmdFileName));
        } else {
            // Fallback: the quoted service name and the whole obj= clause each stay a single
            // argument, as in the file text.
            runCommand.addAll(Arrays.asList("sc", "config", "\"" + sourceSvcName + "\"", "obj= \"LocalSystem\""));
        }
        logger.info(lang.entxt("CHANGE_SERVICE_OWNER", sourceSvcName));
        logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));
        process(runCommand, UPG1705::new);
        logger.info(lang.entxt("CHANGE_SERVICE_OWNER_OK", sourceSvcName));
    }
}
