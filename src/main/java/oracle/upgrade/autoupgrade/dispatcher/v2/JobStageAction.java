package oracle.upgrade.autoupgrade.dispatcher.v2;

import oracle.upgrade.commons.processes.Stoppable;

/**
 * The action run by a job stage, reporting through a boolean whether the stage
 * is a successful one.
 *
 * @param <E> an optional exception that might be thrown by the executeStage method
 */
public interface JobStageAction<E extends Exception> extends Stoppable {

	/**
	 * Executes the action handled by this class, returning true if it's a success and false otherwise. Any exception shall be handler by the {@link JobStage} implementation
	 * @throws E an optional checked exception that might be thrown by the executeStage method
	 */
	boolean executeStage() throws E;
	
	/**
	 * Specific threads that a specific stage might need
	 */
	void startThreads();
	
	/**
	 * Specific threads that a specific stage might need to stop after their job is completed
	 */
	void stopThreads();
	
}
