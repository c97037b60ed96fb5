/*
 * Prepares a clustered source database for upgrade, but only when it is registered as a
 * clusterware resource and the job is not an unplug; otherwise it logs why and returns. When both
 * hold, it builds a DispatcherHelper from a source Database handle, the config, the logger and the
 * job id, then runs the RACStatic steps in a fixed order: pfile handling, RAC service shutdown,
 * then cluster management on the source. The job id given to the constructor is stored through
 * BackBone and read back through getJob().
 */
package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.RACStatic;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Prepare the source RAC DB config for upgrade.
 */
public class RACConfigForUpgrade extends BackBone implements DrainStep
{
  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final UpgradeConfig uc;

  public RACConfigForUpgrade(UpgradeConfig uc, UpgLogger drainLogger, int jobId)
  {
    setJobId(jobId);
    this.uc = uc;
    this.logger = drainLogger;
  }

  public void executeStep() throws AutoUpgException
  {
    logger.info(lang.entxt("START"));
    // The clusterware check comes first, so an unplug job that is not a clusterware resource logs
    // RCFU_M3, not RCFU_M2.
    if (!uc.getRACInfo().isClusterwareResource())
    {
      logger.info(lang.entxt("RCFU_M3"));
      return;
    }
    if(uc.getWorkOption().isUnplug())
    {
      logger.info(lang.entxt("RCFU_M2"));
      return;
    }
    Database dbn = Database.useSource(logger, uc, getJob().getStageName());

    DispatcherHelper dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder()
            .db(dbn)
            .uc(uc)
            .logger(logger)
            .job(getJob().getJobId())
            .build();
    // pfileHandler takes the config and logger directly; the next two calls take the helper built
    // above.
    RACStatic.pfileHandler(uc, logger);
    RACStatic.shutdownRACServices(dispatcherHelper);
    RACStatic.manageRACInSource(dispatcherHelper);
    logger.info(lang.entxt("END"));
  }

  public String getMessage()
  {
    return lang.txt("RCFU_M1");
  }
}
