/*
 * Runs one container's queued drain steps as a Callable on the drain thread pool and returns the
 * container's name. Steps are polled in order, and any step already recorded for this container is
 * skipped. Each other step runs and is then recorded through AutoUpgDrainActions. An exception is
 * logged and rethrown, so the caller's Future.get fails with an ExecutionException and the drain
 * counts it as an error.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Queue;
import java.util.concurrent.Callable;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;

public class ContainerStep implements Callable<String> {
    private final Container container;
    private final Queue<DrainStep> pdbStep;
    private final AutoUpgDrainActions drainActions;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    private ContainerStep(Container container, Queue<DrainStep> pdbStep, AutoUpgDrainActions drainActions, UpgLogger logger) {
        this.container = container;
        this.pdbStep = pdbStep;
        this.drainActions = drainActions;
        this.logger = logger;
    }

    public static ContainerStep newInstance(Container container, Queue<DrainStep> pdbStep, AutoUpgDrainActions drainActions, UpgLogger logger) {
        return new ContainerStep(container, pdbStep, drainActions, logger);
    }


    @Override
    public String call() throws Exception {
        try {
            DrainStep step;
            // poll consumes the queue, so a step that throws has already been removed from it but
            // is not recorded; only the job context lets a retry repeat it.
            while ((step = pdbStep.poll()) != null) {
                Class<?> drainClass = step.getClass();
                String className = Utilities.getClassName(drainClass);
                if (drainActions.drainStepAlreadyCompleted(drainClass, container)) {
                    logger.info(lang.entxt("SKIPPING_DRAIN_STEP_CONTAINER", className, container.getName()));
                    continue;
                }
                logger.info(lang.entxt("EXECUTING_DRAIN_STEP", className));
                logger.info(step.getMessage());
                step.executeStep();
                // Passing the container makes the completion key specific to this PDB, so the same
                // step class can finish for one container and still run for another.
                drainActions.setDrainStepCompleted(drainClass, container);
            }
            return container.getName();
        } catch (Exception e) {
            logger.error(lang.entxt("EXCEPTION_ERROR"), e);
            throw e;
        }
    }
}
