package oracle.upgrade.autoupgrade.dispatcher.v2;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * Runs the job definitions and manages the process accordingly
 * 
 */
public class RunJobDefinition<E extends Exception, A extends JobStageAction<E>, V extends JobStageValidation, S extends JobStage<E, A, V>, D extends JobDefinition<E, A, V, S> > extends BackBone implements Stoppable {

	private final D jobDefinition;
	private final Function<S, Boolean> validator;
	private final UpgLogger logger;
	private S currentStage = null;
	private boolean isAborted = false;
	private final Language lang = Language.getInstance();

	public RunJobDefinition(Job job, D jobDefinition, UpgLogger logger) {
		this(job, jobDefinition, (S stage) -> true, logger);
	}

	/**
	 * A customized runner for a {@link JobDefinition}
	 * 
	 * @param job           the job whose action gets run
	 * @param jobDefinition its job deinition (where stages are tracked and modified accordingly when or if needed)
	 * @param validator     a validation function run after each stage, expecting true i.e. a success status
	 * @param logger        the logging for the dispatcher
	 */
	public RunJobDefinition(Job job, D jobDefinition, Function<S, Boolean> validator, UpgLogger logger) {
		super(job.getJobId());
		this.jobDefinition = Objects.requireNonNull(jobDefinition);
		this.validator = Objects.requireNonNull(validator);
		this.logger = Objects.requireNonNull(logger);
	}

	/**
	 * 
	 * @return a boolean that flags whether the dispatcher should move to ENDED phase(which is successful) or if it should cancel the job
	 * @throws E the exceptions that might happen due the execution of each stage
	 */
	public boolean runStages() throws E {
		logger.info(lang.entxt("START"));

		try {

			jobDefinition.startJobThreads();

			int lastSuccesfulStageCnt = getJobContext(ContextValues.dispatcher_stage).map(Integer::parseInt).orElse(0);
			int stageCnt = 0;

			// continue to get the next stage, it can be changed on the go
			while (jobDefinition.hasNextStage()) {
				stageCnt++;
				synchronized (this) {
					if (isAborted) {
						logger.warn(lang.entxt("RJD_ABORT"));
						throw new JobAbortRequest();
					}
				}

				currentStage = jobDefinition.getNextStage();
				var stage = currentStage.getStage();
				
				if (currentStage.allowSkip() && lastSuccesfulStageCnt >= stageCnt) {
					logger.info(lang.entxt("RJD_SKIPPING_STAGE", stage));
					continue;
				}
				var stageClass = Utilities.getClassName(currentStage.getClass(), false);
				
				try {
					currentStage.startThreads();
					// record the current stage of the dispatcher
					updateStage(stage, stageCnt);
					updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, "");
					logger.info(lang.entxt("RJD_EXECUTING_STAGE", stage.name(), getJob().getJobId()));
					currentStage.executeStage();
					updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, " ");
					logger.info(lang.entxt("RJD_FINISHED_STAGE", stage.name(), getJob().getJobId()));

				} catch (Exception e) {
					jobDefinition.failedStage();					
					throw (E) e;
				} finally {
					currentStage.stopThreads();
					setEndMark();
				}

				boolean stageResult = this.validator.apply(currentStage);

				if (!stageResult) {
					logger.warn(lang.entxt("RJD_EXIT_DUE_TO_VALIDATION_FAILURE", stageClass));
					return false;
				}

				// if this stage instance wants to log a message as a record to the context
				if (currentStage.recordContext() && stageCnt > lastSuccesfulStageCnt) {
					addJobContext(ContextValues.dispatcher_stage, String.valueOf(stageCnt));
				}

			}

			return true;

		} finally { // whether it was a success or failure, we stop any
					// created threads
			jobDefinition.stopJobThreads();
			logger.info(lang.entxt("DISPATCHER_FINISHED", getJob().getJobId()));
			logger.info(lang.entxt("END"));
		}
	}

	protected D getJobDefinition() {
		return jobDefinition;
	}

	public Optional<S> getCurrentStage() {
		return Optional.ofNullable(currentStage);
	}

	@Override
	public void stopNow() {
		synchronized (this) {
			this.isAborted = true;	
		}
		// no stage has started yet; the abort flag stops the run before the first one
		if (currentStage != null) {
			currentStage.getAction().stopNow();
		}
	}
}
