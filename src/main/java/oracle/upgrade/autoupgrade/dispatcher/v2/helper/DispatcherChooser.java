/*
 * Turns a deploy mode and a job into a runnable dispatcher. getDispatcher delegates to
 * getV2Dispatcher. That method picks a JobDefinitionCreator from the mode, and for DEPLOY also
 * from the config's work option, builds its AutoUpgDefinition and wraps it in a RunAutoUpgradeJob.
 * Along the way it logs the stage queue and tags the job context with the V2 version. It records
 * the definition in jobDefs, and for DEPLOY it also saves the queue for progress reporting.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.JobStage;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.RunAutoUpgradeJob;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.StandardDispatcher;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Analyze;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Fixups;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Non20Deploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.NonCDB2PDBDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.NormalDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.PostUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.ProactiveFxDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.SameVersionDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.UnplugPlugDeploy;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.UnplugRelocate;
import oracle.upgrade.autoupgrade.dispatcher.v2.jobs.Upgrade;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DispatcherChooser {
    private static final Language lang = Language.getInstance();

    /**
     * This map is shared by every caller. Each getV2Dispatcher call puts the job's definition
     * here, replacing any earlier definition stored under an equal Job key.
     */
    public static final Map<Job, AutoUpgDefinition> jobDefs = new ConcurrentHashMap<>();
    
    public static StandardDispatcher getDispatcher(DeployMode mode,
            Job job,
            UpgradeConfig      uc,
            UpgLogger          logger) {
        // getV2Dispatcher's one return path yields a present Optional. Failures therefore show up
        // as the IllegalArgumentException for an unsupported mode or work option, not from
        // orElseThrow.
        return getV2Dispatcher(mode, job, uc, logger)
                .orElseThrow(IllegalStateException::new);
    }

    private static Optional<StandardDispatcher> getV2Dispatcher(DeployMode mode,
            Job job,
            UpgradeConfig      uc,
            UpgLogger          logger) {
        JobDefinitionCreator creator;
        
        // Only POSTFIXUPS, ANALYZE, FIXUPS, UPGRADE and DEPLOY are handled. Any other mode throws
        // IllegalArgumentException with the mode name, and a null mode makes the enum switch throw
        // NullPointerException.
        switch (mode) {
            case POSTFIXUPS:
                creator = new PostUpgrade(uc, job, logger);
                break;
            case ANALYZE:
                creator  = new Analyze(uc, job, logger);
                break;            
            case FIXUPS:
                creator  = new Fixups(uc, job, logger);
                break;
            case UPGRADE:
                creator  = new Upgrade(uc, job, logger);
                break;
            case DEPLOY:
                // DEPLOY is the only mode whose plan depends on the work option. For example,
                // noncdb2pdb selects NonCDB2PDBDeploy, and an option outside the seven listed
                // throws with its name.
                WorkOption workOption = uc.getWorkOption();
                switch (workOption) {
                    case normal:
                        creator = new NormalDeploy(uc, job, logger);
                        break;
                    case noncdb20:
                        creator = new Non20Deploy(uc, job, logger);
                        break;
                    case noncdb2pdb:
                        creator = new NonCDB2PDBDeploy(uc, job, logger);
                        break;
                    case sameverpdb:
                        creator = new SameVersionDeploy(uc, job, logger);
                        break;
                    case unplugPlug:
                        creator = new UnplugPlugDeploy(uc, job, logger);
                        break;
                    case unplugRelocate:
                        creator = new UnplugRelocate(uc, job, logger);
                        break;
                    case proactiveFixups:
                        creator = new ProactiveFxDeploy(uc, job, logger);
                        break;
                    default:
                        throw new IllegalArgumentException(workOption.name());
                }
                break;
            default: throw new IllegalArgumentException(mode.name());
        }

        AutoUpgDefinition def = creator.getDefinition();

        // DISPATCH entries are dropped because JobBuilder uses that stage for its dispatcher
        // steps, so only real stages are logged and queued. For example, SETUP, DISPATCH,
        // PRECHECKS becomes [SETUP, PRECHECKS].
        List<Stage> stagesRun = def.getOriginalStages()
                .stream()
                .map(JobStage::getStage)
                .filter(stage -> stage != Stage.DISPATCH)
                .collect(Collectors.toList());
        logger.info(lang.entxt("JOB_Q", stagesRun));
        // Stores the enum name "V2" under dispatcher_version in the job context.
        job.addJobContext(ContextValues.dispatcher_version,
                DispatchVersion.V2.name());

        // Only DEPLOY jobs save a queue. It holds the filtered stages' enum names, in order, under
        // the job id.
        if (mode == DeployMode.DEPLOY) {
            // store the stage queue for progress reporting
            String[] stageNameArray = stagesRun.stream()
                    .map(Enum::name)
                    .toArray(String[]::new);
            new BackBone(job.getJobId()).setProgressJobStageQueue(stageNameArray);
        }
        // The definition is stored before the runner is built, so it is already in jobDefs when
        // the caller receives the dispatcher.
        jobDefs.put(job, def);
        return Optional.of(new RunAutoUpgradeJob(job, def, logger));
    }

    public enum DispatchVersion {
        V1, V2
    }
}
