package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Creates a Windows CMD file class.
 *
 */
public class CreateWindowsCommandFile extends WindowsWork {
    private final Language lang = Language.getInstance();

    /**
     * Parametrized constructor.
     *
     * @param dispatcherHelper dispatcher helper
     * @param selectDB         origin database
     */
    public CreateWindowsCommandFile(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
    }

    @Override
    public void action() {
    }

    /**
     * Creates (or recreates) a CMD file holding the given command.
     *
     * @param command CMD command to save in the file
     * @param type    The type (prefix) of the file name
     * @return CMD filename or null if an IOerror was found (and logged)
     */
    public String createWindowsCmdFile(String command, String type) {
        UpgradeConfig uc = dispatcherHelper.getUc();
        String fileName = uc.path(Directories.TEMP_DIR.name())
                + Constants.FILE_SEP + type + uc.getSID().toLowerCase() + ".cmd";

        File file = new File(fileName);
        String msgeng = "";
        String msgloc = "";

        if (file.exists() && file.isFile()) {
            if (!file.delete()) {
                msgeng = lang.entxt("ERROR_DELETING_FILE", fileName, lang.entxt("CONTINUE"));
                msgloc = lang.txt("ERROR_DELETING_FILE", fileName, lang.txt("CONTINUE"));
                logger.error(msgeng, msgloc);
                return null;
            }
        }
        try (FileWriter writer = new FileWriter(file)) {
            try (PrintWriter output = new PrintWriter(writer)) {
                output.println(command);
            }
        } catch (IOException e) {
            msgeng = lang.entxt("ERROR_WRITING_FILE", fileName, lang.entxt("CONTINUE"));
            msgloc = lang.txt("ERROR_WRITING_FILE", fileName, lang.txt("CONTINUE"));
            logger.error(msgeng, e, msgloc);
            return null;
        }
        return fileName;
    }
}
