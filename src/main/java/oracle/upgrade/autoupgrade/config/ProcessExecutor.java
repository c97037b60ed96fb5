/*
 * Locates an Oracle utility in the bin directory of the environment's Oracle home, adds its
 * arguments, runs it through the given ExecuteProcess and returns the process result, with
 * newlines optionally trimmed. Both overloads share one path, and the shorter one does not
 * suppress warnings on error.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public final class ProcessExecutor {
    //Runs a utility from the bin directory of the environment's Oracle home
    public static ExecuteProcess.ProcessResult runOracleUtility(ExecutionEnv env,
                                                                      ExecuteProcess executeProcess,
                                                                      String utilityName,
                                                                      List<String> additionalCmd,
                                                                      boolean removeNewLines) throws UpgException {
        return runOracleUtility(env, executeProcess, utilityName, additionalCmd, removeNewLines, false);
    }

    /**
     * Builds the path from the environment's Oracle home, adding .exe on Windows: home /u01/db
     * with utility oraversion and argument -compositeVersion runs [/u01/db/bin/oraversion,
     * -compositeVersion]. A missing executable throws UpgException before any process starts, and
     * a null or empty argument list adds nothing.
     */
    public static ExecuteProcess.ProcessResult runOracleUtility(ExecutionEnv env,
                                                                      ExecuteProcess executeProcess,
                                                                      String utilityName,
                                                                      List<String> additionalCmd,
                                                                      boolean removeNewLines,
                                                                      boolean suppressWarningOnError) throws UpgException {
        Language lang = Language.getInstance();
        String targetBin = env.getOracleHome() + Constants.FILE_SEP + "bin";
        String utility = targetBin + Constants.FILE_SEP + utilityName + (Constants.IS_WINDOWS ? ".exe" : "");
        List<String> runCommand = new ArrayList<>();
        File file = new File(utility);
        if (!file.exists()) {
            String msgeng = lang.entxt("FILE_DOES_NOT_EXIST", utility);
            String msgloc = lang.txt("FILE_DOES_NOT_EXIST", utility);
            throw new UpgException(msgeng + " " + msgloc);
        }
        runCommand.add(utility);
        if (additionalCmd != null && additionalCmd.size() > 0) {
            runCommand.addAll(additionalCmd);
        }
        ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, null, suppressWarningOnError);
        // Newlines are trimmed only for successful runs, so failed results keep their output as
        // produced.
        if (pResult.wasSuccessful() && removeNewLines) {
            pResult.trimNewLines();
        }
        return pResult;
    }
}
