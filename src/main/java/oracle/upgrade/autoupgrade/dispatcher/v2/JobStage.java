package oracle.upgrade.autoupgrade.dispatcher.v2;

import java.util.List;
import java.util.Objects;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This describes the action(s) that will happen as part of this job stage and
 * it's validations.
 * 
 * @param <E>
 *            the exceptions that an action or validation might throw
 * @param <A>
 *            an implementation class of JobStageAction for this particular
 *            stage
 * @param <V>
 *            an implementation class of JobStageValidation
 */
public abstract class JobStage<E extends Exception, A extends JobStageAction<E>, V extends JobStageValidation> {

	protected final Stage stage;
	private final A stageAction;
	private final List<V> validations;
	private final UpgLogger logger;
	private final Language lang = Language.getInstance();
	private final String actionClass;
	private boolean stageStatus = false;

	public JobStage(Stage stage, A stageAction, List<V> validations, UpgLogger logger) {
		this.stage = stage;
		this.stageAction = Objects.requireNonNull(stageAction);
		this.validations = Objects.requireNonNull(validations);
		this.logger = Objects.requireNonNull(logger);
		this.actionClass = Utilities.getClassName(stageAction.getClass(), false);

	}

	/**
	 * Specific implementation class that should be implemented for custom
	 * logging of their JobStage
	 */
	public void customLogging() {

	}

	/**
	 * Run the action for the current stage
	 * 
	 * @throws E
	 */
	public void executeStage() throws E {
		try {
			logger.info(lang.entxt("JS_RUNNING_ACTION", actionClass));
			customLogging();
			stageStatus = stageAction.executeStage();
		} finally {
			logger.info(lang.entxt("JS_ACTION_STATUS", actionClass, stageStatus));
		}
	}

	/**
	 * Any absolutely necessary validations that need to be valid, in order to
	 * continue in the flow, or before or after this particular stage runs.
	 * 
	 * A JobStage might implement something in a custom way than usual, to achieve
	 * that, pre/post/stage specific validations need to be implemented by the
	 * {@link JobStage} implementation
	 * 
	 * @return the result of the all validations, true if none fails
	 */
	public boolean validateStage() {
		logger.info(lang.entxt("START"));

		boolean result = true;
		for (var validation : validations) {
			String validationClass = validation.getClass().getName();
			boolean validationResult = false;
			try {
				logger.info(lang.entxt("JS_RUNNING_VALIDATION", validationClass));
				validationResult = validation.validate();
			} catch (Exception e) {
				logger.warn(lang.entxt("JS_VALIDATION_FAILURE", validationClass, e.getClass().getName()), e);
				validationResult = false;
			} finally {
				logger.info(lang.entxt("JS_VALIDATION_STATUS", validationClass, validationResult));
			}

			result = validationResult && result;
		}

		boolean validationStatus = result && stageStatus;

		logger.info(lang.entxt("JS_STAGE_STATUS", validationStatus));
		logger.info(lang.entxt("END"));

		return validationStatus;
	}

	/**
	 * @return the stage this JobStage is associated with
	 */
	public Stage getStage() {
		return this.stage;
	}

	/**
	 * Whether the current stage (and therefore all the logic it wraps) can be
	 * skipped if already executed. The DISPATCH stage is never skipped.
	 */
	public boolean allowSkip() {
		return this.getStage() != Stage.DISPATCH;
	}

	/***
	 * At the end whether we record in the DB something that indicates the progress
	 * an end user can observe. Regardless if the stage runs or skipped
	 * 
	 * By default it's true.
	 */
	public boolean recordContext() {
		return true;
	}

	protected A getStageAction() {
		return stageAction;
	}

	/**
	 * Starts the threads that the action of this stage needs
	 */
	void startThreads() {
		logger.info(lang.entxt("JS_STARTING_STAGE_THREADS", actionClass));
		stageAction.startThreads();
		logger.info(lang.entxt("JS_STARTING_STAGE_THREADS_DONE", actionClass));
	}

	/**
	 * Stops the threads of the action of this stage once {@link #executeStage()} completes
	 */
	void stopThreads() {
		logger.info(lang.entxt("JS_STOPPING_STAGE_THREADS", actionClass));
		stageAction.stopThreads();
		logger.info(lang.entxt("JS_STOPPING_STAGE_THREADS_DONE", actionClass));
	}

	public boolean stageActionWasSuccessful() {
		return this.stageStatus;
	}

	public A getAction() {
		return this.stageAction;
	}
	
	
	public List<V> getValidations() {
		return validations;
	}

	@Override
	public String toString() {
		return getAction().toString();
	}
}
