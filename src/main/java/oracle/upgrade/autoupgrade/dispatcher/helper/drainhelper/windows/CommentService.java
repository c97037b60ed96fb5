/*
 * Sets the description text of the AutoUpgrade-created Windows service with sc description and
 * logs the outcome. The inherited process helper receives UPG1704 as the error to raise if the
 * command fails.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1704;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Comment Windows Service class.
 *
 */
public class CommentService extends WindowsWork {
    private final Language lang = Language.getInstance();

    /**
     * Parametrized constructor.
     *
     * @param dispatcherHelper dispatcher helper
     * @param selectDB         origin database
     */
    public CommentService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    /**
     * Executes this workflow action.
     *
     * @throws AutoUpgException         if process fails
     */
    @Override
    public void action() throws AutoUpgException {
        // The description is one argument built from the service name and the target version from
        // the upgrade config. For service X it reads "Creating Oracle Service X in <target
        // version> from AUTOUPGRADE". Unlike CreateService, the name is passed without added
        // quotes.
        List<String> runCommand = new ArrayList<>(
                Arrays.asList(
                        "sc",
                        "description",
                        oracleAutoUpgradeServiceName,
                        "Creating Oracle Service " + oracleAutoUpgradeServiceName +
                                " in " + dispatcherHelper.getUc().getTargetVersion() +
                                " from AUTOUPGRADE"
                )
        );

        logger.info(lang.entxt("COMMENT_SERVICE", oracleAutoUpgradeServiceName));
        logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));

        // Unlike the create, start, stop and delete steps, no sc query recheck follows, because
        // the state parser reads only STATE and not the description.
        process(runCommand, UPG1704::new);

        logger.info(lang.entxt("COMMENT_SERVICE_OK", oracleAutoUpgradeServiceName));
    }
}
