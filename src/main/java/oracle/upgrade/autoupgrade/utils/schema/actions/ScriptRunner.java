/*
 * Runs a configured user action as a child process and records its output in a per-action log
 * file. One `runScript` overload serves per-database actions and takes its environment from the
 * upgrade config. The other serves global actions from the settings and adds no environment. Both
 * pick a stage label, the user action and a log path, merge stderr into stdout and hand off to
 * `execute`. `execute` starts the process, starts a background thread that copies the merged
 * output into the log, and waits for the exit code. A non-zero exit stops the run with an
 * exception when the action is critical and is only logged otherwise.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Utility class to run user action scripts.
 *
 */
class ScriptRunner {

    /**
     * Private constructor - stay away from me class.
     */
    private ScriptRunner() {
    }

    /**
     * Executes a script.
     *
     * @param logger the logger
     * @param before if run before or after upgrade
     * @param uc     the upgrade config
     * @param cmd    the command
     * @param revert if the revert action is run
     */
    static void runScript(UpgLogger logger, boolean before, UpgradeConfig uc,
                          List<String> cmd, boolean revert) {

        Language lang = Language.getInstance();
        ExecutionEnv env;
        String time;
        UserAction action;
        String actionLog;

        // The two flags pick one of four cases. For example, before=false and revert=true selects
        // the target environment, the label "revert_after", the revert-after action and
        // revert_action_stdout.log in the post-upgrade directory.
        if (before) {
            env = ExecutionEnv.getSourceEnv(uc);
            if (revert) {
                time = "revert_before";
                action = uc.getRevertBeforeAction();
                actionLog = uc.path(Directories.PREUPGRADE_DIR.name())
                        + File.separator + "revert_action_stdout.log";
            }
            else {
                time = "before";
                action = uc.getBeforeAction();
                actionLog = uc.path(Directories.PREUPGRADE_DIR.name())
                        + File.separator +
                        "action_stdout.log";
            }
        } else {
            env = ExecutionEnv.getTargetEnv(uc);
            if (revert) {
                time = "revert_after";
                action = uc.getRevertAfterAction();
                actionLog = uc.path(Directories.POSTUPGRADE_DIR.name())
                        + File.separator
                        + "revert_action_stdout.log";
            }
            else {
                time = "after";
                action = uc.getAfterAction();
                actionLog = uc.path(Directories.POSTUPGRADE_DIR.name())
                        + File.separator
                        + "action_stdout.log";
            }
        }


        // The label chosen above names the stage in the log, and the second message tells where
        // the script's output will be written.
        logger.info(lang.entxt("SR_EXECUTING", time),
                lang.txt("SR_EXECUTING", time));
        logger.info(lang.entxt("SR_EXEC_TRACES", actionLog),
                lang.txt("SR_EXEC_TRACES", actionLog));
        ProcessBuilder pb = new ProcessBuilder(cmd);

        // Copies the source or target environment into the child's variables, so the script sees
        // the database environment for its stage rather than only the JVM's own.
        env.addEnvToProcess(pb.environment(), logger);

        // Merging stderr into stdout lets the single reader thread capture both, and draining one
        // stream keeps the child from blocking on a full pipe.
        pb.redirectErrorStream(true);
        execute(pb, actionLog, logger, action, time);


    }

    /**
     * Executes after or before
     *
     * @param logger the logger
     * @param before if run before or after upgrade
     * @param s      the settings
     * @param cmd    the command
     */
    static void runScript(UpgLogger logger, boolean before,
                          Settings s, List<String> cmd) {

        Language lang = Language.getInstance();

        final String time;
        final String actionLog;
        final UserAction action;
        // Global actions share one log directory, so the stage is written into the file name
        // (before_ or after_action_stdout.log) to keep the two logs apart.
        if(before) {
            time = "before";
            actionLog = s.getAutoUpgLogs()
                    + File.separator + "before_action_stdout.log";
            action = s.getBeforeAction();
        }
        else {
            time = "after";
            actionLog = s.getAutoUpgLogs()
                    + File.separator + "after_action_stdout.log";
            action = s.getAfterAction();
        }

        logger.info(lang.entxt("SR_EXECUTING", time),
                lang.txt("SR_EXECUTING", time));
        logger.info(lang.entxt("SR_EXEC_TRACES", actionLog),
                lang.txt("SR_EXEC_TRACES", actionLog));

        // No environment is added here, so the child inherits the variables of the running JVM.
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        execute(pb, actionLog, logger, action, time);
    }

    /**
     * Runs the prepared process and applies the action's failure policy. `action` must not be
     * null, because its type is read before the try block can catch anything.
     */
    private static void execute(ProcessBuilder pb, String actionLog,
                                UpgLogger logger, UserAction action,
                                String time) {
        Language lang = Language.getInstance();
        // Stays 0 only when the process started and exited cleanly; a start failure or an
        // interrupt forces it to 1 so the failure policy below still applies.
        int exit = 0;
        try {
            if(action.getActionType() == UserAction.Type.SQL) {
                // SQL actions run from the temp directory
                pb.directory(new File(System.getProperty("java.io.tmpdir")));
            }
            Process process = pb.start();
            // The output is copied on a separate thread while this thread blocks in `waitFor`. The
            // returned thread is not joined here.
            stdoutReader(process, actionLog, logger);
            exit = process.waitFor();
            logger.info(lang.entxt("SR_ACTION_END", exit));
        } catch (IOException e) {
            exit = 1;
            logger.warn(lang.entxt("SR_ACTION_EXCEPTION", Utilities.formatTrace(e)));
        } catch (InterruptedException ie) {
            exit = 1;
            // Restores the interrupt flag cleared by `waitFor`, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            logger.error(lang.entxt("SR_INTERRUPTION"));
        }

        // Any non-zero code counts as failure. A critical action ends the caller's flow with
        // `IllegalStateException`, while a non-critical one only logs a warning and returns
        // normally.
        if (exit != 0) {
            if (action.isCritical()) {
                logger.error(lang.entxt("SR_CRITICAL_ERR", time, action.getScript()),
                        lang.txt("SR_CRITICAL_ERR", time, action.getScript()));
                throw new IllegalStateException(lang.entxt("SR_M1"));
            }
            logger.warn(lang.entxt("SR_ERR_CONTINUE"));
        }
    }

    /**
     * STDOUT reader
     *
     * @param process the process
     * @param actionLog the file the output is appended to
     * @param logger the logger
     * @return the started reader thread
     */
    static Thread stdoutReader(final Process process,
                             final String actionLog, final UpgLogger logger) {

        final Language lang = Language.getInstance();
        // The thread, named "usr-action-rdr", owns and closes the process stdout and the log
        // writer. It ends when the child closes its output or an I/O error occurs.
        Thread reader = new Thread(() -> {
            Path path = Paths.get(actionLog);
            // CREATE with APPEND keeps earlier content, so repeated runs add to the same log
            // rather than replacing it.
            StandardOpenOption [] options = new StandardOpenOption [] {StandardOpenOption.CREATE, StandardOpenOption.APPEND};
            // Process output is decoded with the platform default charset but written as UTF-8.
            try (InputStream stdout = process.getInputStream();
                 BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
                 BufferedWriter bw = Files.newBufferedWriter(path, StandardCharsets.UTF_8, options)) {

                    // The marker line separates this run's output from anything already in the
                    // appended file.
                    bw.append("stdout starts").append(System.lineSeparator());
                    String line;
                    while ((line = br.readLine()) != null) {
                        bw.append(line).append(System.lineSeparator());
                    }
            } catch (IOException e) {
                // A read or write failure is only logged as a warning and does not change the
                // action's exit code.
                logger.warn(lang.entxt("SR_READ_IO_ERR", Utilities.formatTrace(e)));
            }
        }, "usr-action-rdr");
        reader.start();
        return reader;
    }
}
