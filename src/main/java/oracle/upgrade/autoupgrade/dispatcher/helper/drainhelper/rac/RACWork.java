/*
 * Common base for RAC steps that run srvctl or similar commands for a job. The constructor reads
 * everything from the dispatcher's upgrade config once: source and target homes, their bin paths,
 * the version-dependent srvctl database flag and spfile flag, the logger, and a progress helper
 * bound to the job id. Subclasses implement action() and run commands through the two process
 * overloads. Both overloads hand the command to ProcExecutor together with this object's
 * dispatcher helper and execution environment.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.File;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc.ProcExecutor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * RACWork
 */
public abstract class RACWork extends BackBone {
    /**
     * lang.
     */
    final Language lang;

    /**
     * Dispatcher Helper.
     */
    private final DispatcherHelper dispatcherHelper;
    /**
     * SelectDB.
     */
    final ExecutionEnv.SelectDB executionEnv;
    /**
     * source.
     */
    final String sourceHome;

    /**
     * target Home
     */
    final String targetHome;

    /**
     * "bin"
     */
    final String bin = "bin";

    /**
     * File.separator
     */
    final String fileSeparator = File.separator;
    /**
     * sourceBin
     */
    final String sourceBin;
    /**
     * targetBin
     */
    final String targetBin;
    /**
     * logger.
     */
    final UpgLogger logger;

    /**
     * Database flag for srvctl.
     */
    final String strDB;

    /**
     * srvctl.
     */
    final String srvctl = "srvctl";
    /**
     * database.
     */
    final String database = "database";

    /**
     * upgradeConfig.
     */
    final UpgradeConfig upgradeConfig;

    /**
     * modeSpfile
     */
    final String modeSpfile;

    /**
     * racProgressHelper.
     */
    final RACProgressHelper racProgressHelper;

    /**
     * RACWork
     * @param dispatcherHelper dispatcherHelper
     * @param executionEnv executionEnv.
     */
    public RACWork(DispatcherHelper dispatcherHelper,
                   ExecutionEnv.SelectDB executionEnv) {
        this.lang = Language.getInstance();
        this.dispatcherHelper = dispatcherHelper;
        this.executionEnv = executionEnv;
        this.strDB = (dispatcherHelper.getUc().getSourceVersion().startsWith("11")) ? "-d" : "-db";
        this.upgradeConfig = dispatcherHelper.getUc();
        this.sourceHome = dispatcherHelper.getUc().getSourceHome();
        this.targetHome = dispatcherHelper.getUc().getTargetHome();
        // The trailing separator lets callers append a tool name directly. Source home "/u01/src"
        // gives "/u01/src/bin/".
        this.sourceBin = sourceHome + fileSeparator + bin + fileSeparator;
        this.targetBin = targetHome + fileSeparator + bin + fileSeparator;
        this.logger = dispatcherHelper.getLogger();
        String src0Dots = Utilities.convert_version_to_n_dots(upgradeConfig.getSourceVersion(), 0);
        // "-p" is chosen only when the normalized source version equals V11204 exactly. Every
        // other version, including other 11 releases, gets "-spfile".
        if (Utilities.cmpVersions(src0Dots, Version.V11204.to0DotVal()) == 0) {
            modeSpfile = "-p";
        } else {
            modeSpfile = "-spfile";
        }
        setJobId(dispatcherHelper.getJobId());
        // This runs after setJobId, so the progress helper is built for the dispatcher's job id.
        racProgressHelper = new RACProgressHelper(getJob().getJobId());
    }

    /**
     * process.
     *
     * @param runCommand    command
     * @param token         token
     * @param error         error
     * @param ignorePattern ignorePattern
     * @return Execution Output
     * @throws AutoUpgException Exception.
     */
    protected String process(List<String> runCommand, String token,
                             Function<String, AutoUpgException> error, Pattern ignorePattern) throws AutoUpgException {
        // The token, error factory and ignore pattern are passed through unchanged. Callers in
        // this package pass an empty token and either null or a pattern of output to ignore.
        return ProcExecutor.execProcess(runCommand, token, error, ignorePattern, dispatcherHelper, executionEnv);
    }


    /**
     * process.
     *
     * @param runCommand    runCommand
     * @param token         token
     * @param error         error
     * @param ignorePattern ignorePattern
     * @param suppressWarningOnError suppressWarningOnError
     * @return String
     * @throws AutoUpgException AutoUpgException
     */
    protected String process(List<String> runCommand, String token,
                          Function<String, AutoUpgException> error, Pattern ignorePattern,
                          boolean suppressWarningOnError) throws AutoUpgException {
        // Same as the other overload, plus suppressWarningOnError. DowngradeRAC uses this overload
        // only for enabling the database.
        return ProcExecutor.execProcess(runCommand, token, error,
                ignorePattern, dispatcherHelper, executionEnv, suppressWarningOnError);
    }


    /**
     * action.
     * @throws AutoUpgException AutoUpgException
     */
    public abstract void action() throws AutoUpgException;


}
