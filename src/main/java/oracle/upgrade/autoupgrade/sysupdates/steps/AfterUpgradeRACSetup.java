/*
 * Post-upgrade step that, for a clusterware-managed database upgraded in place, points the srvctl
 * TNS_ADMIN setting at the target TNS admin directory and then hands RAC resource management to
 * RACStatic. executeStep checks two conditions from the UpgradeConfig before doing anything and
 * returns early if either fails. The three message methods supply the step's summary and details
 * text from the shared Language instance.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import java.util.Optional;

import oracle.upgrade.autoupgrade.config.RACAwareness;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.RACStatic;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class AfterUpgradeRACSetup
  extends BackBone
  implements PostUpgradeStep
{

  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;

  public AfterUpgradeRACSetup(UpgradeConfig uc, UpgLogger logger, int jobId) {
    setJobId(jobId);
    this.uc = uc;
    this.logger = logger;
  }

  @Override
  public void executeStep() throws AutoUpgException {
    logger.info(lang.entxt("START"));
    // Both skip paths log the same AURS_M3 key, once through entxt and once through txt, and
    // return before END is logged.
    if(!uc.getRACInfo().isClusterwareResource()) {
       logger.info(lang.entxt("AURS_M3"),
              lang.txt("AURS_M3"));
      return;
    }
    if(!uc.getWorkOption().isInPlaceUpgrade()) {
      logger.info(lang.entxt("AURS_M3"),
                  lang.txt("AURS_M3"));
      return;
    }
    Optional<String> srvctlTnsAdmin =
            uc.getRACInfo().getTnsRac();
    // TNS_ADMIN is rewritten only when the RAC info carries a value; otherwise the srvctl
    // environment is left as it is. The RACAwareness doing the change is built with the source
    // execution environment.
    if (srvctlTnsAdmin.isPresent()) {
      new RACAwareness(uc,
                       ExecutionEnv.getSourceEnv(uc),
                       logger).setEnvVarsInSRVCTL(ExecutionEnv.EnvVar.TNS_ADMIN.name(),
                                                  uc.getTargetTnsAdminDir());
    }
    // manage RAC resources in target
    RACStatic.manageRACInTarget(
      new DispatcherHelper.DispatcherHelperBuilder()
        .db(Database.useSource(logger,
                               uc,
                               getJob().getStageName()))
        .uc(uc)
        .logger(logger)
        .job(getJob().getJobId())
        .build());
    logger.info(lang.entxt("END"));

  }

  @Override
  public String getMessage() {
    return lang.entxt("AURS_M2");
  }

  @Override
  public String getDetails() {
    // Reads the same AURS_M1 key as getENDetails, but through txt rather than entxt.
    return lang.txt("AURS_M1");
  }

  @Override
  public String getENDetails() {
    return lang.entxt("AURS_M1");
  }
}
