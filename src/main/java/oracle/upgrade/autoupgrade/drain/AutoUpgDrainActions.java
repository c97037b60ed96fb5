/*
 * Runs the drain stage. Global steps run one at a time, and then per-container step queues run in
 * a thread pool. Each finished step is recorded as a key in the job context, so a rerun skips work
 * already done. The constructor chooses the steps: four common global steps are always queued.
 * When the work option plugs in before upgrade, one ContainerStep with five PDB steps is built for
 * each container; otherwise platform, wallet and password file steps are queued instead.
 * ContainerStep calls back into the completion methods with its container, so those keys are kept
 * per container. stopNow only raises a flag, and that flag is checked between steps.
 */
package oracle.upgrade.autoupgrade.drain;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AbstractNonCDBToPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ConfigureNewPDBForUpgrade;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1710;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressStatus;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * Actions performed to get the source environment ready for the upgrade
 */
public class AutoUpgDrainActions extends BackBone implements Stoppable {
	private final Language lang = Language.getInstance();
	private final UpgLogger logger;
	private final UpgLogger drainLogger;
	private final DispatcherHelperEngine dispatcherHelperEngine;
	private final DrainProgressHelper drainProgressHelper;
	private final Queue<DrainStep> globalDrainSteps = new LinkedList<>();
	private final List<ContainerStep> containerSteps = new ArrayList<>();
	/**
	 * volatile so that a stopNow call from another thread is seen by the loops in runDrainActions.
	 */
	private volatile boolean stop = false;

	public AutoUpgDrainActions(UpgradeConfig uc, UpgLogger logger, int jobId) {
		setJobId(jobId);
		this.logger = logger;
		// For SID "ORCL" this becomes "drain_ORCL.log", which is lowercased to "drain_orcl.log"
		// when the appender is created.
		String lName = "drain" + "_" + uc.getSID() + "." + "log";
		this.drainLogger = new UpgLoggerBuilder(uc.path(Directories.DRAIN_DIR.name()))
				.newAppender(lName.toLowerCase()).shareLocalLoggers(logger).shareIncidentLoggers(logger).debug(logger.isDebug())
				.create();
		drainLogger.info(lang.entxt("STARTING_DRAIN_LOGGER"));
		Database db = Database.useSource(drainLogger, uc, getJob().getStageName());
		dispatcherHelperEngine = new DispatcherHelperEngine(uc, drainLogger, db, jobId);
		drainProgressHelper = new DrainProgressHelper(getJob().getJobId());
		globalDrainSteps.add(new BackupSpFile(uc, drainLogger, getJob().getJobId()));
		globalDrainSteps.add(new RACConfigForUpgrade(uc, drainLogger, getJob().getJobId()));
		globalDrainSteps.add(new TextFileList(uc, drainLogger));
		globalDrainSteps.add(new SaveDBState(uc, drainLogger));
		// Exactly one of the two collections gets extra work: the global queue gets standby,
		// platform and copy steps, or containerSteps gets one entry per PDB and stays empty
		// otherwise.
		if (!uc.getWorkOption().pluginBeforeUpgrade()) {
			if (uc.isDeferStandbyLogShipping())
				globalDrainSteps.add(new DeferStandby(uc, drainLogger));
			if (Constants.IS_WINDOWS) {
				globalDrainSteps.add(new WindowsWork(drainLogger, dispatcherHelperEngine));
			} else {
				globalDrainSteps.add(new PosixWork(uc, drainLogger, drainProgressHelper, this));
			}
			globalDrainSteps.add(new WalletCopy(uc, drainLogger, getJob().getJobId()));
			// Always add PasswordFileCopy as the last step.
			globalDrainSteps.add(new PasswordFileCopy(uc, drainLogger, getJob().getJobId()));
		} else {
			for (Container container : uc.getPdbList()) {
				NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
						.job(jobId)
						.logger(drainLogger)
						.uc(uc)
						.container(container)
						.stage(Stage.DRAIN)
						.build();

				// Each container gets its own queue, because ContainerStep consumes it with poll.
				// The five steps run in this order: compatibility checks, describe, create and
				// configure.
				Queue<DrainStep> pdbStep = new LinkedList<>(Arrays.asList(new DrainStep[]{
						new QuickPluginCompatibility(properties),
						new PerformDescribe(properties, true),
						new CheckPluginCompatibility(properties),
						new CreatePluggableDatabase(properties),
						new ConfigureNewPDBForUpgrade(properties)
				}));
				containerSteps.add(ContainerStep.newInstance(container, pdbStep, this, drainLogger));
			}

		}
	}

	public void runDrainActions() throws AutoUpgException {
		try {
			drainLogger.info(lang.entxt("EXECUTING_DRAIN"));
			drainProgressHelper.updateProgress(1);
			LocalDateTime start = LocalDateTime.now();
			DrainStep step;
			// poll removes each step from the queue, so a second call on the same instance runs no
			// global steps.
			while ((step = globalDrainSteps.poll()) != null) {
				// A stop request is honoured only between steps; a step that is already running is
				// not interrupted.
				if (stop) {
					logger.info(lang.entxt("ABORT_DRAIN_STEP"));
					addProgressEvent(ProgressStatus.ABORTED, lang.entxt("ABORT_DRAIN_STEP"));
					throw new JobAbortRequest();
				}
				Class<?> drainClass = step.getClass();
				String className = Utilities.getClassName(drainClass);
				if (drainStepAlreadyCompleted(drainClass, null)) {
					drainLogger.info(lang.entxt("SKIPPING_DRAIN_STEP", className));
					addProgressEvent(ProgressStatus.SKIPPED, className);
					continue;
				}
				drainLogger.info(lang.entxt("EXECUTING_DRAIN_STEP", className));
				updateMessage(step.getMessage());
				step.executeStep();
				// A step is recorded only after executeStep returns, so a step that throws stays
				// unrecorded and runs again on a retry.
				setDrainStepCompleted(drainClass, null);
				addProgressEvent(ProgressStatus.FINISHED, className);
			}
			// Size is min(cores/2+1, containers+1). With 8 cores and 3 containers that is
			// min(5,4)=4; with no containers it is 1, nothing is submitted and the wait loop is
			// skipped.
			int threadPoolSize = Math.min((Constants.CPU_CORES / 2) + 1, containerSteps.size() + 1);
			ExecutorService executorService = Executors.newFixedThreadPool(threadPoolSize, Utilities.threadPoolFactory("drain" + "-" + getJob().getJobId()));
			CompletionService<String> completionService = new ExecutorCompletionService<>(executorService);
			List<Future<String>> futures = new ArrayList<>();
			for (ContainerStep containerStep : containerSteps) futures.add(completionService.submit(containerStep));
			// shutdownNow here tries to interrupt container tasks that have already been submitted
			// before the abort is reported.
			if (stop) {
				executorService.shutdownNow();
				logger.info(lang.entxt("ABORT_DRAIN_STEP"));
				addProgressEvent(ProgressStatus.ABORTED, lang.entxt("ABORT_DRAIN_STEP"));
				throw new JobAbortRequest();
			}
			boolean error = false;
			try {
				// Futures are awaited in submission order, not completion order. With 3 futures,
				// the first result logs rem=3, then 2, then 1.
				for (int i = 0; i < futures.size(); i++) {
					try {
						String conName = futures.get(i).get();
						int rem = futures.size() - i;
						logger.info(lang.entxt("AUDA_M2", conName, rem));
						updateMessage(lang.txt("AUDA_M5", rem, futures.size()));
					} catch (ExecutionException e) {
						updateMessage(lang.txt("AUDA_M3"));
						error = true;
						logger.warn(e.getMessage(), e);
					} catch (InterruptedException ie) {
						updateMessage(lang.txt("AUDA_M4"));
						error = true;
						break;
					}
				}
			} finally {
				executorService.shutdownNow();
			}
			if (stop) {
				logger.info(lang.entxt("ABORT_DRAIN_STEP"));
				addProgressEvent(ProgressStatus.ABORTED, lang.entxt("ABORT_DRAIN_STEP"));
				throw new JobAbortRequest();
			}
			// One or more container failures are reported together as a single UPG1710 error event
			// and exception.
			if (error) {
				AutoUpgException upg1710 = new UPG1710();
				addProgressEvent(ProgressStatus.ERROR, upg1710.getMessage());
				throw upg1710;
			}
			LocalDateTime end = LocalDateTime.now();
			logger.info(lang.entxt("AUDA_M1", start.until(end, ChronoUnit.SECONDS)));
			drainProgressHelper.updateProgress(100);
			drainProgressHelper.writeStatusSuccess();
		} finally {
			// This runs on success, abort and error alike, so the drain logger is always stopped.
			logger.info(lang.entxt("END"));
			drainLogger.stopStageLogger();
		}
	}

	public void windowsWorkReinstate() throws AutoUpgException {
		logger.info(lang.entxt("STARTING_WINDOWS_REINSTATE"));
		dispatcherHelperEngine.windowsWorkReinstate();
		logger.info(lang.entxt("FINISHING_WINDOWS_REINSTATE"));
	}

	public void deleteUpgService() throws AutoUpgException {
		dispatcherHelperEngine.deleteUpgService();
	}

	<T> void setDrainStepCompleted(Class<T> c, Container container) {
		String key = getDrainStepKey(c, container);
		drainLogger.info(lang.entxt("COMPLETED_DRAIN_STEP", Utilities.getClassName(c), key));
		// The value is empty because only the key's presence is checked by
		// drainStepAlreadyCompleted.
		addJobContext(key, "");
	}

	<T> boolean drainStepAlreadyCompleted(Class<T> c, Container container) {
		return getJob().getJobContext(getDrainStepKey(c, container)).isPresent();
	}

	/**
	 * Builds "drainstep-" plus the class name, with "-" and the container name added when a
	 * container is given. The whole key is lowercased, so "PDB1" and "pdb1" share a key.
	 */
	private <T> String getDrainStepKey(Class<T> c, Container container) {
		String className = Utilities.getClassName(c);
		String key;
		if (container != null) {
			key = "drainstep" + "-" + className + "-" + container.getName();
		} else {
			key = "drainstep" + "-" + className;
		}
		return key.toLowerCase();
	}

	@Override
	public void stopNow() {
		stop = true;
	}
}
