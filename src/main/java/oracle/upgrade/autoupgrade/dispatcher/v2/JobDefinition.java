package oracle.upgrade.autoupgrade.dispatcher.v2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Supplier;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * This class holds the job stages assigned to this job and it can change them if needed
 */
public class JobDefinition<E extends Exception, A extends JobStageAction<E>, V extends JobStageValidation, S extends JobStage<E, A, V> > { 
	private final Queue<S> queue;
	private final List<S> stagesRun = new ArrayList<>();
	private final UpgLogger logger;
	private final Language lang = Language.getInstance();

	private final Supplier<List<ScheduledFuture<?>>> threadSupplier;
	private final List<ScheduledFuture<?>> futures = new ArrayList<>();

	/**
	 * 
	 * @param stageList this list can be changed to any other instance, the object tracks the order of processing.
	 * 
	 * @param threadSpawner each job definition can have different threads to spawn
	 */
	public JobDefinition(List<S> stageList, Supplier<List<ScheduledFuture<?>>> threadSpawner, UpgLogger logger) {
		this.queue = new LinkedList<>(Objects.requireNonNull(stageList));
		this.threadSupplier = Objects.requireNonNull(threadSpawner);
		this.logger = Objects.requireNonNull(logger);
		
	}

	public List<S> getStagesRun(){
		return stagesRun;
	}

	/**
	 * True if there are more stages to run in the job
	 */
	public final boolean hasNextStage() {
		return this.queue.peek() != null;
	}

	/**
	 * The currently run stage
	 */
	public Optional<S> getCurrentStage() {
		return Optional.ofNullable(stagesRun.size() > 0 ? stagesRun.get(stagesRun.size()-1) : null);
	}


	// gets the next stage in the queue
	final S getNextStage() {
		logger.info(lang.entxt("JD_RETRIEVING_NEXT_STAGE"));
		S nextStage = queue.poll();
		stagesRun.add(nextStage);
		logger.info(lang.entxt("JD_RETRIEVING_NEXT_STAGE_DONE"));
		return nextStage;
	}

	/**
	 * When a stage fails, it returns to the queue
	 */
	final void failedStage() {
		S failingStage = getCurrentStage().orElseThrow(IllegalStateException::new);
		stagesRun.remove(failingStage);
		queue.add(failingStage);

		while (queue.peek() != failingStage) {
			queue.add(queue.poll());
		}
	}

	/**
	 * Each job definition will have different number of threads
	 */
	void startJobThreads() {
		logger.info(lang.entxt("JD_STARTING_JOB_THREADS"));
		futures.addAll(threadSupplier.get());
		logger.info(lang.entxt("JD_STARTING_JOB_THREADS_DONE", futures.size()));
	}

	final void stopJobThreads() {
		logger.info(lang.entxt("JD_STOPPING_JOB_THREADS"));
		futures.forEach(future -> future.cancel(true));
		logger.info(lang.txt("JD_STOPPING_JOB_THREADS_DONE", futures.size()));
	}

	/**
	 * @param actionClass the class of the action we want to retrieve. e.g., PrecheckAction
	 * @return the latest execution of a particular action in a job.
	 */
	public Optional<A> getPreviousExecutionOfAction(Class<?> actionClass) {
		A latestExecution = null;
		for (S stage : getStagesRun()) {
			var stageAction = stage.getAction();
			if (actionClass.isAssignableFrom(stageAction.getClass())) {
				latestExecution = stageAction;
			}
		}

		return Optional.ofNullable(latestExecution);
	}

}
