/*
 * Lists a directory in ASM by running asmcmd from the target home in the target environment, and
 * returns its output split into lines.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Utils class for ASMCMD. 
 *
 */
public class ASMUtils {
    
    /**
     * List files in the directory 'directoryToList'.
     * @param directoryToList - directory which needs to be listed
     * @param uc - Upgrade configuration.
     * @param logger - logger.
     * @return list containing the files in given directory
     */
    public static List<String> listFilesInASM(String directoryToList, UpgradeConfig uc, UpgLogger logger ) {
        
        Language lang = Language.getInstance();
        logger.info(lang.entxt("START"));
        String asmCmdExec = uc.getTargetHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "asmcmd";
        // The options and the directory are separate arguments with the directory last, e.g.
        // asmcmd -p ls -l +DATA/db.
        List<String> commands = Arrays.asList(asmCmdExec, "-p", "ls", "-l", directoryToList);
        
        logger.info(lang.entxt("RAC_COMMAND",commands));
        ExecutionEnv executionEnv = ExecutionEnv.getTargetEnv(uc);
        ExecuteProcess exProc = new ExecuteProcess(ExecutionEnv.getEnv(uc,
                        executionEnv.getSelectDB()), logger);
        boolean suppressWarningOnErrors = true;
        // Warnings are suppressed and success is not checked, so error text from asmcmd comes back
        // as list entries just like file lines.
        ExecuteProcess.ProcessResult pResult = exProc.doCmds(commands, null, null, suppressWarningOnErrors);
        String rawOutput = pResult.getRawOutput();
        logger.info(rawOutput);
        logger.info(lang.entxt("END"));
        
        // The fixed-size Arrays.asList view is copied into an ArrayList so callers may change it.
        // Empty output still yields one empty string.
        return new ArrayList<>(Arrays.asList(rawOutput.split(Constants.NEW_LINE)));
    }
}
