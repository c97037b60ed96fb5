/*
 * Base class for work on Windows services, which each subclass does in action(). The constructor
 * works out service names and executable paths from the upgrade configuration once. process() runs
 * a command list in the environment chosen by selectDB. It returns quietly on success; otherwise
 * it throws the exception the caller builds from the command's raw output. Subclasses read the
 * package-private fields directly.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.List;
import java.util.function.Function;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Abstract class that all windows modes must extend.
 */
public abstract class WindowsWork {
	final DispatcherHelper dispatcherHelper;
	final UpgradeConfig upgcfg;
	final UpgLogger logger;
	final ExecutionEnv.SelectDB selectDB;
	final String oracleAutoUpgradeServiceName;
	final String sourceSvcName;
	final String sourceWriterSvcName;
	final String oraclePathSource;
	final String oraclePathTarget;

	private final String oradimSourceVersion;
	private final String oradimTargetVersion;

	private final String serviceInstance;
	private final String serviceOnly;
	private final String binPath;

	public WindowsWork(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
		this.dispatcherHelper = dispatcherHelper;
		this.upgcfg = dispatcherHelper.getUc();
		this.logger = dispatcherHelper.getLogger();
		this.selectDB = selectDB;

		this.oracleAutoUpgradeServiceName = DispatcherHelperEngine.getOracleAutoUpgradeServiceName(dispatcherHelper);
		// Null when the configuration names no source service, so code using this field must allow
		// for that.
		this.sourceSvcName = dispatcherHelper.getUc().getSourceService().orElse(null);
		this.sourceWriterSvcName = "OracleVssWriter" + upgcfg.getDbName();

		// The SID goes after a space inside the last path part, so the string is the executable
		// path followed by its SID argument, e.g. home\bin\ORACLE.EXE ORCL when the separator is a
		// backslash.
		oraclePathSource = String.join(Constants.FILE_SEP, upgcfg.getSourceHome(), "bin",
				"ORACLE.EXE " + upgcfg.getSID());
		oraclePathTarget = String.join(Constants.FILE_SEP, upgcfg.getTargetHome(), "bin",
				"ORACLE.EXE " + upgcfg.getSID());

		oradimSourceVersion = String.join(Constants.FILE_SEP, upgcfg.getSourceHome(), "bin", "oradim.exe");
		oradimTargetVersion = String.join(Constants.FILE_SEP, upgcfg.getTargetHome(), "bin", "oradim.exe");

		serviceInstance = "srvc,inst";
		serviceOnly = "srvc";
		binPath = "binPath=";
	}

	/**
	 * The function receives the process's raw output, so each caller can build its error from the
	 * command's own message.
	 */
	protected void process(List<String> runCommand, Function<String, AutoUpgException> auException)
			throws AutoUpgException {

		// A new runner is made on each call, so the environment is read again from upgcfg and
		// selectDB every time.
		ExecuteProcess exProc = new ExecuteProcess(ExecutionEnv.getEnv(upgcfg, selectDB), logger);

		ExecuteProcess.ProcessResult pResult = exProc.doCmds(runCommand, null, null, true);

		if (pResult.wasSuccessful()) {
			return;
		}

		throw auException.apply(pResult.getRawOutput());
	}

	/**
	 * This method execute the work from each subclass implementation.
	 * 
	 * @throws AutoUpgException whenever some error happens.
	 */
	public abstract void action() throws AutoUpgException;

}
