package oracle.upgrade.commons.dbinspector.orchestration.factory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

class Filters {

    private Filters() {
    }

    /**
     * Looks up the entries of the given container that have a run-fix value of
     * {@link FxRun#SKIP}.<br/>
     * For each of them whose check is present in `filteredChecks`, logs a warning
     * and removes that check from `filteredChecks` so it does not run.
     *
     * @param checklistMap map between container and the FxRules
     * @param conName      container name
     * @param logger       to send in some logs
     * @param uc           some configuration parameters
     * @param filteredChecks what are the already filtered checks that will run in this container
     */
    public static void checkSkipRules(Map<String, List<FxEntry>> checklistMap, String conName, UpgLogger logger, UpgradeConfig uc, final List<Check> filteredChecks) {
        Language lang = Language.getInstance();
        List<FxEntry>fixRules= checklistMap.getOrDefault(conName, Collections.emptyList());

        // Gather all the FxEntry to skip
        List<FxEntry> skips = getSkips(fixRules);
        if (skips.size() == 0) {
            return;
        }
        
        logger.warn(
                lang.entxt("CRF_M2",
                        uc.getCheckListFile()),
                lang.txt("CRF_M2",
                        uc.getCheckListFile()));
        
        for (FxEntry fx : skips) {
            // Check whether the filteredCheck has the check the user tries to skip
            // If it is not there, not even a warning has to be provided.
            final boolean checkIsPresentInFilteredChecks = filteredChecks.stream()
                    .anyMatch(check -> check.getCheckName().equals(fx.getCheckName()));
            if (fx.getRunFix() == FxRun.SKIP && checkIsPresentInFilteredChecks)
            {
                logger.warn(lang.entxt("CRF_M1", fx.toString()), lang.txt("CRF_M1", fx.toString()));
                // Now remove the skipped check from the filteredChecks
                filteredChecks.removeIf(fc -> fc.getCheckName().equals(fx.getCheckName()));
            }
        }

    }

    /**
     * Processes and logs warnings for the entries in the `checklist` that have a
     * run-fix value of
     * {@link FxRun#SKIP}.<br/>
     * It filters the `checklist` to identify entries with {@link FxRun#SKIP} and
     * logs warnings for each, stating that
     * these checks are not executed. Additionally, it removes those entries from
     * the `checklist` to prevent them from running.
     *
     * @param checklist the original list of {@link FxEntry} that the end user requested
     * @param logger to send the logs to
     * @param uc to check the location of the checklist file
     */
    public static void fixUpsSkipRules(List<FxEntry> checklist, UpgLogger logger, UpgradeConfig uc) {
        Language lang = Language.getInstance();
        List<FxEntry> skipList = getSkips(checklist);
        if (skipList.size() == 0) {
            return;
        }
        logger.warn(lang.entxt("CRF_M2", uc.getCheckListFile()),
                lang.txt("CRF_M2", uc.getCheckListFile()));
        for (FxEntry fx : skipList) {
            logger.warn(lang.entxt("CRF_M3", fx.toString()),
                    lang.txt("CRF_M3", fx.toString()));
            checklist.remove(fx);
        }

    }

    /**
     * @param checklist one passed by parameter
     * @return a new List<FxEntry> with those requested to skip. Note that if there
     *         are no checks to skip, this will be an empty list.
     */
    private static List<FxEntry> getSkips(List<FxEntry> checklist) {
        return checklist.stream()
                .filter(a -> a.getRunFix() == FxRun.SKIP)
                .collect(Collectors.toList());
    }

}
