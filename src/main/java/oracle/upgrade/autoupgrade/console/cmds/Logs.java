/*
 * Prints where logs are kept: first the folder above the config files base, then one line per
 * configured database with its SID and log directory.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.io.File;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Concrete class of Logs command.
 *
 */
public final class Logs extends Cmd {
    /**
     * Language object.
     */
    private final Language lang = Language.getInstance();

    @Override
    protected void execute() {
        final Settings settings = Settings.getInstance();
        final File gloablLogs = new File(settings.getConfigFilesBase());
        final StringBuilder sb = new StringBuilder();

        // The main logs folder shown is the parent of the config files base path, not that path
        // itself.
        sb.append(lang.txt("JOBMANAGER_MAIN_LOGS_FOLDERS", gloablLogs.getParentFile().getAbsolutePath()));
        sb.append(Constants.NEW_LINE);
        // Each configured entry adds one line, in the order settings returns them.
        for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
            sb.append(lang.txt("JOBMANAGER_DB_ENTRY_LOGS_FOLDERS",uc.getSID(),uc.getLogDir()));
            sb.append(Constants.NEW_LINE);
        }
        StdUtil.println(sb.toString());

    }
}
