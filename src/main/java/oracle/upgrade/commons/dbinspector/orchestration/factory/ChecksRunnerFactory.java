/*
 * Builds the CheckTrigger lists for a checks stage, one container at a time, and hands thread
 * counting and execution to injected collaborators. For each container a fresh ChecksEngine and
 * CheckList supply the candidate checks. These are narrowed by checks-set scope, by stage, by CDB
 * root or PDB compatibility and by source and target version bounds, then by the user's SKIP
 * entries through Filters.checkSkipRules. Every trigger shares the same latch and result queue.
 * setThreadCalculator and setExecutorFlow must be called before calculateThreadCount and
 * executorFlow, which use them without a null check; only stopNow tolerates their absence.
 */
package oracle.upgrade.commons.dbinspector.orchestration.factory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.CheckList;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.orchestration.exec.checks.IChecksExecFactory;
import oracle.upgrade.commons.dbinspector.orchestration.threads.ChecksCalculator;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.ChecksSet;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

public class ChecksRunnerFactory implements Stoppable {

    private final Language lang = Language.getInstance();
    private final Map<String, UpgLogger> tmpLogs;
    private final UpgradeConfig uc;
    private final File beforeUpgPFile;
    private final File duringUpgPFile;
    private final File afterUpgPFile;
    private final SteadyData steadyData;
    private final String tempDir;
    private final WLatch latch;
    private final Multimap<String, ResultGear> checksQueue;
    private final ChecksSet checksSet;
    private final Stage stage;
    private final String checkOracleHome;
    /**
     * Requested checklist entries per container name, read only by Filters.checkSkipRules to drop
     * checks marked SKIP; unlike most fields it is stored without a null check, as is logger.
     */
    private final Map<String, List<FxEntry>> checklistMap;
    private final UpgLogger logger;
    /**
     * Both collaborators stay null until their setters run; calculateThreadCount and executorFlow
     * dereference them directly.
     */
    private ChecksCalculator threadCalculator = null;
    private IChecksExecFactory execFactory = null;


    public ChecksRunnerFactory(Map<String, UpgLogger> tmpLogs, UpgradeConfig uc,
                               File beforeUpgPFile, File duringUpgPFile, File afterUpgPFile,
                               SteadyData steadyData, String tempDir, WLatch latch,
                               Multimap<String, ResultGear> checksQueue, ChecksSet checksSet,
                               Stage stage, UpgLogger logger, Map<String, List<FxEntry>> checklistMap) {
        this.uc = Objects.requireNonNull(uc);
        this.checksSet = Objects.requireNonNull(checksSet);
        this.tmpLogs = Objects.requireNonNull(tmpLogs);
        this.afterUpgPFile = Objects.requireNonNull(afterUpgPFile);
        this.beforeUpgPFile = Objects.requireNonNull(beforeUpgPFile);
        this.duringUpgPFile = Objects.requireNonNull(duringUpgPFile);
        this.steadyData = Objects.requireNonNull(steadyData);
        this.tempDir = Objects.requireNonNull(tempDir);
        this.latch = Objects.requireNonNull(latch);
        this.checksQueue = Objects.requireNonNull(checksQueue);
        this.stage = Objects.requireNonNull(stage);
        // POSTCHECKS triggers run against the target home; every other stage, such as PRECHECKS,
        // uses the source home.
        this.checkOracleHome = stage == Stage.POSTCHECKS
                ? uc.getTargetHome()
                : uc.getSourceHome();
        this.checklistMap = checklistMap;
        this.logger = logger;
    }

    public void setThreadCalculator(ChecksCalculator checksCalculator) {
        this.threadCalculator = checksCalculator;
    }

    public int calculateThreadCount() {
        return this.threadCalculator.getThreadCount();
    }

    public void setExecutorFlow(IChecksExecFactory execFactory) {
        this.execFactory = execFactory;
    }

    public Map<String, List<CheckResult>> executorFlow() throws InterruptedException {
        return execFactory.execute();
    }

    /**
     * Checks scoped ALL pass under either checks set, while AUTOUPGRADE and PREUPGRADE scopes pass
     * only under the matching set. For example, a PREUPGRADE-scoped check is dropped when
     * checksSet is AUTOUPGRADE, and any other checksSet value keeps nothing.
     */
    private List<Check> filterChecksByScope(Set<Check> checks) {
        // Keep only the checks whose run scope matches the current checks set
        List<Check> filteredChecks = new ArrayList<>();
        for (Check check : checks) {
            boolean autoupg_all = check.getRunScope().equals(Check.RunScope.AUTOUPGRADE) || check.getRunScope().equals(Check.RunScope.ALL);
            boolean preupg_all = check.getRunScope().equals(Check.RunScope.PREUPGRADE) || check.getRunScope().equals(Check.RunScope.ALL);
            if (checksSet == ChecksSet.AUTOUPGRADE && autoupg_all) filteredChecks.add(check);
            else if (checksSet == ChecksSet.PREUPGRADE && preupg_all) filteredChecks.add(check);
        }
        return filteredChecks;
    }

    /**
     * Passes only when the source version DB_VERSION_4_DOTS lies in [min, max) and the target
     * version C_ORACLE_HIGH_VERSIONFULL lies in [introduced, removed). A bound is unset when it is
     * the Constants.NONE instance, compared by reference, and each comparison passes the bound's
     * dot count to cmpVersions. For example, bounds 12.1.0.2.0 and 12.2.0 accept a 12.1.0.2.0
     * source and reject a 12.2.0.1.0 source, unless that source equals
     * C_ORACLE_HIGH_VERSION_4_DOTS, which waives the upper bound.
     */
    private boolean isThisCheckWithinRangeForTarget(Check check) {
        Version minInclusive = check.getMinIncVersion();
        Version maxExclusive = check.getMaxExcVersion();
        String currentVersion = steadyData.getConstants().get("DB_VERSION_4_DOTS");

        // {NONE.NONE ---> run check throughout all source versions}
        // {NONE.12.1.0.2.0 ---> run check on any prev version lower than 12.1.0.2.0 }
        // {12.1.0.2.0.NONE ---> run check on any version starting from the specified one }
        // {12.1.0.2.0.12.2.0 ---> run check on any version from/to the limits [min_inc , max_exc) }

        //in the same way, the high_version.NONE ---> should run the check in all versions after introduction
        //and introduced NONE ---> run the check on all versions prior to deprecation

        boolean minVersionInclusiveOk = minInclusive == Constants.NONE;

        // when the source is already at the high version, the exclusive upper bound is still accepted
        boolean maxVersionExclusiveOk = maxExclusive == Constants.NONE
                || steadyData.getConstants().get("C_ORACLE_HIGH_VERSION_4_DOTS").equals(currentVersion);

        //normal comparison
        if (!minVersionInclusiveOk)
            minVersionInclusiveOk = Utilities.cmpVersions(currentVersion, minInclusive, Utilities.occurs(minInclusive, '.')) >= 0;
        if (!maxVersionExclusiveOk)
            maxVersionExclusiveOk = Utilities.cmpVersions(currentVersion, maxExclusive, Utilities.occurs(maxExclusive, '.')) < 0;

        //Also check the target version
        Version targetIntroduced = check.getIntroducedInRelease();
        Version targetRemoved = check.getRemovedInRelease();
        // The target side is compared using the full high version string, not the 4-dot form used
        // for the source.
        String targetVersion = steadyData.getConstants().get("C_ORACLE_HIGH_VERSIONFULL");

        boolean target_introduced_ok = targetIntroduced == Constants.NONE;
        boolean target_removed_ok = targetRemoved == Constants.NONE;

        //normal comparison
        if (!target_introduced_ok) target_introduced_ok = Utilities.cmpVersions(targetVersion, targetIntroduced, Utilities.occurs(targetIntroduced, '.')) >= 0;
        if (!target_removed_ok) target_removed_ok = Utilities.cmpVersions(targetVersion, targetRemoved, Utilities.occurs(targetRemoved, '.')) < 0;

        return minVersionInclusiveOk && maxVersionExclusiveOk && target_introduced_ok && target_removed_ok;
    }


    /**
     * The engine gets this container's own temporary log from tmpLogs, and the steps run in order:
     * scope filter, then the stage, container and version filter, then the skip rules. The skip
     * rules remove entries from filteredChecks in place, so they must run before triggers are made
     * from that list.
     */
    private List<CheckTrigger> getDatabaseChecksByContainer(String conName) {
        ChecksEngine engine = ChecksEngine.newInstance(tmpLogs.get(conName), uc, stage, beforeUpgPFile, duringUpgPFile, afterUpgPFile, steadyData, tempDir);
        CheckList checkList = new CheckList(engine);
        List<Check> filteredChecks = new ArrayList<>();
        for (Check check : filterChecksByScope(checkList.getChecks())) {
            // A check is dropped when, in POSTCHECKS, its own stage differs; when the database is
            // a CDB, the check is not PDB compatible and conName is not the root; or when the
            // version bounds fail.
            if(  (stage.equals(Stage.POSTCHECKS) && !check.getStage().equals(stage)) //for postchecks stage, filter checks running with a different stage; this check is irrelevant in premode
              || (uc.isCdb() && !check.isPDBCompatible() && !uc.isContainerRoot(conName)) //for a CDB environment, if the check is not pdb compatible, then it should only run on root. If the container is root, run the check.
              || !isThisCheckWithinRangeForTarget(check) //the current source version and the target version misses the version limits for this check
            ) continue;
            filteredChecks.add(check);
        }
        Filters.checkSkipRules(checklistMap, conName, logger, uc, filteredChecks);
        List<CheckTrigger> checksToExecute = new ArrayList<>();
        for (Check check : filteredChecks) {
            // In a CDB this repeats the root-or-PDB-compatible test from the first loop, so every
            // surviving check qualifies; in a non-CDB every surviving check gets a trigger.
            if (uc.isCdb()) {
                if (uc.isContainerRoot(conName) || check.isPDBCompatible()) {
                    // Each trigger carries the factory's Oracle home and the shared latch and
                    // checksQueue, so all containers report into the same queue.
                    checksToExecute.add(new CheckTrigger(check, checkOracleHome, conName, latch, checksQueue));
                }
            } else {
                checksToExecute.add(new CheckTrigger(check, checkOracleHome, conName, latch, checksQueue));
            }
        }
        return checksToExecute;
    }

    //Interface implementation: Stoppable
    @Override
    public void stopNow() {
        // Does nothing before setExecutorFlow has supplied an executor.
        if (execFactory != null) {
            execFactory.stopNow();
        }
    }

    public List<CheckTrigger> getContainerChecks(String conName) {
        // Returns a new ArrayList holding this container's triggers.
        return new ArrayList<>(getDatabaseChecksByContainer(conName));
    }

    /**
     * The root is processed first, and only when isIncludeCDBRoot is true, followed by each PDB
     * from getPdbNamesList(stage) in list order; triggers are concatenated, so a name appearing
     * twice yields its checks twice.
     */
    public List<CheckTrigger> getCDBChecks() {
        List<CheckTrigger> checks = new ArrayList<>();
        if (uc.isIncludeCDBRoot()) {
            checks.addAll(getDatabaseChecksByContainer("CDB$ROOT"));
        }
        for (String conName : uc.getPdbNamesList(stage)) {
            checks.addAll(getDatabaseChecksByContainer(conName));
        }
        return checks;
    }

    public List<CheckTrigger> getNonCDBChecks() {
        // A non-CDB uses its SID as the container name, which is also the key looked up in tmpLogs
        // and checklistMap.
        return getDatabaseChecksByContainer(uc.getSID());
    }
}
