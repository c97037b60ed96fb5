package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Common algorithms for all RAC file operations
 *
 */
public class FsStepsUtils {

    private FsStepsUtils() {
    }

    /**
     * Initialize the status map to <b>pending</b> status.
     *
     * @param uc        UpgradeConfig
     * @param statusMap The status map that will be initialized
     */
    static void initStatusMap(UpgradeConfig uc, Map<String, PostActions.PostStatus> statusMap) {
        uc.getRACInfo().getNodes().forEach(instance -> {
            statusMap.put(instance.getInstanceName(), PostActions.PostStatus.PENDING);
        });
    }

    /**
     * Build a String with the correct language chosen with {@code langFunc}
     *
     * @param langFunc  A functions that receives a String key and returns a
     *                  String selected with certain language criteria.
     * @param statusMap The map with the status of the step
     * @param uc        The UpgradeConfig
     * @return A String with the details of the operation
     */
    static String getLangDetails(Language.LangChoice langFunc, Map<String, PostActions.PostStatus> statusMap, Map<String, ? extends Exception> exceptionMap, UpgradeConfig uc) {
        StringBuilder sb = new StringBuilder();
        uc.getRACInfo().getNodes().forEach(instance -> sb.append(langFunc.choice("NETWORKFILES_DETAILS", uc.getDbName(), getLineDetails(instance, langFunc, statusMap, exceptionMap))));
        return sb.toString();
    }

    /**
     * Build a String with the correct language chosen with {@code langFunc}
     *
     * @param instance     The node or instance being manipulated
     * @param langFunc     A functions that receives a String key and returns a String selected with certain language
     *                     criteria.
     * @param statusMap    The map with the status of the step
     * @param exceptionMap Exceptions if any
     * @return A String with the details of the operation
     */
    static String getLineDetails(Instance instance, Language.LangChoice langFunc, Map<String, PostActions.PostStatus> statusMap, Map<String, ? extends Exception> exceptionMap) {
        String iName = instance.getInstanceName();
        PostActions.PostStatus status = statusMap.get(iName);
        String statusText = langFunc.choice(status.name());
        String exceptions;
        if (status == PostActions.PostStatus.FAILURE) {
            exceptions = exceptionMap.get(iName).toString();
        } else {
            exceptions = langFunc.choice("NONE");
        }
        return langFunc.choice("NETWORKFILES_DETAILS_LINE", statusText, exceptions);
    }

    /**
     * Try to identify if the task was executed successfully or not.
     *
     * @param uc           UpgradeConfig
     * @param statusMap    The status map that will reflect the final operation
     * @param exceptionMap Exceptions that have been raised during operation
     */
    static void evaluateExceptions(UpgradeConfig uc, Map<String, PostActions.PostStatus> statusMap, Map<String, ? extends Exception> exceptionMap) {
        for (Instance instance : uc.getRACInfo().getNodes()) {
            if (exceptionMap.containsKey(instance.getInstanceName())) {
                statusMap.put(instance.getInstanceName(), PostActions.PostStatus.FAILURE);
                continue;
            }
            statusMap.put(instance.getInstanceName(), PostActions.PostStatus.SUCCESS);
        }
    }

    /**
     * Run the provided code for nodes/instances in the given UpgradeConfig.
     *
     * @param uc             {@link UpgradeConfig}
     * @param logger         task logger
     * @param job            The current job. Required for registering {@link Undoable} actions
     * @param filter         The String filter used for selecting {@link Undoable} actions that need to be undone if any
     *                       that share same {@link Undoable} id
     * @param localConsumer  The code to execute locally
     * @param remoteConsumer The code to execute remotely
     */
    static void execute(UpgradeConfig uc,
                        UpgLogger logger,
                        Job job,
                        String filter,
                        Consumer<Instance> localConsumer,
                        Consumer<Instance> remoteConsumer) {

        final Language lang = Language.getInstance();
        for (Instance instance : uc.getRACInfo().getNodes()) {
            if (instance.isLocalNode(uc.getSID())) {
                localConsumer.accept(instance);
            } else {
                remoteConsumer.accept(instance);
            }
            if (uc.isTargetBaseConfigShared()) {
                logger.info(lang.entxt("ORANFS_M1"));
                break;
            }
        }

        for (Map.Entry<String, List<Undoable>> entry : job.getUndoContainer().undoActions().entrySet()) {
            logger.info(lang.entxt("ORANFS_M2", entry.getKey()));
            String text = entry.getValue().stream()
                    .filter(x -> x.fileId().equalsIgnoreCase(filter))
                    .collect(Collectors.toList())
                    .toString();
            logger.info(text);
        }
    }
}
