/*
 * Runs an external command in a chosen database environment and turns an unexpected result into an
 * AutoUpgException built by the caller's factory function. A run counts as good only when the
 * process succeeds and its output contains the token. Otherwise the failure may still be waived by
 * ignorePattern, and then the raw output is returned as usual.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Executes a process and returns process result.
 */
public class ProcExecutor {

    /**
     * Processes the execution of the process and checks for errors.
     * @param runCommand The command to be execute.
     * @param token      The pattern string to match to determine the result is as expected.
     * @param error      The error to be thrown if an error is detected.
     * @param ignorePattern A pattern which determines if a error message should be ignored.
     * @param dispatcherHelper Provides access to the UpgConfig and logger.
     * @param executionEnv The database environment to run the command in.
     * @return String with the execution result.
     * @throws AutoUpgException
     */
    public static String execProcess(List<String> runCommand, String token,
                                      Function<String, AutoUpgException> error, Pattern ignorePattern,
                                      DispatcherHelper dispatcherHelper,
                                      ExecutionEnv.SelectDB executionEnv) throws AutoUpgException {
        // This overload keeps warnings about process errors turned on.
        return execProcess(runCommand, token, error, ignorePattern, dispatcherHelper, executionEnv,
                false);
    }

    /**
     * Processes the execution of the process and checks for errors.
     * @param runCommand The command to be execute.
     * @param token      The pattern string to match to determine the result is as expected.
     * @param error      The error class to be thrown if an error is detected.
     * @param ignorePattern A pattern which determines if a error message should be ignored.
     * @param dispatcherHelper Provides access to the UpgConfig and logger.
     * @param executionEnv The database environment to run the command in.
     * @param suppressWarningOnError flag to suppress logging warning about error.
     * @return String with the execution result.
     * @throws AutoUpgException
     */
    public static String execProcess(List<String> runCommand, String token,
                                      Function<String, AutoUpgException> error, Pattern ignorePattern,
                                      DispatcherHelper dispatcherHelper,
                                      ExecutionEnv.SelectDB executionEnv,
                                      boolean suppressWarningOnError) throws AutoUpgException {
        // The environment comes from the helper's UpgradeConfig and the selected database, so the
        // same command can run against the source or the target.
        ExecuteProcess exProc = new ExecuteProcess(ExecutionEnv.getEnv(dispatcherHelper.getUc(), executionEnv), dispatcherHelper.getLogger());
        ExecuteProcess.ProcessResult pResult = exProc.doCmds(runCommand, null, null, suppressWarningOnError);
        String rawOutput = pResult.getRawOutput();
        // Only the output is lowercased, so the token must be lowercase to ever match; a token of
        // ok matches OK in the output.
        if (! pResult.wasSuccessful() || ! rawOutput.toLowerCase().toLowerCase().contains(token)) {
            // The message joins the factory object's string form and the raw output with a hash
            // sign, and the pattern is searched in this whole string.
            String excMessage = error+"#"+rawOutput;
            // find matches anywhere in the message. A null pattern means no failure is ever
            // waived.
            if (ignorePattern == null || ! ignorePattern.matcher(excMessage).find()) {
                throw error.apply(excMessage);
            }
        }
        return rawOutput;
    }
}
