/*
 * Fails in DEPLOY mode for a database registered as a clusterware resource when the config's RAC
 * information reports that not all instances are running. It runs no query and only reads the flag
 * already held in UpgradeConfig. On failure it appends PAOIR_M7 for the database name to both
 * buffers. Its log lines reuse the PAOIR_M4 and PAOIR_M5 keys, which print the SID and the PDB
 * list.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * <p>
 *  Check if all the instances in a RAC system are running
 * </p>
 *
 */
public class RACInstancesRunning implements Validable {

  protected final Language lang = Language.getInstance();
  protected final UpgLogger logger;
  protected final StringBuilder sb = new StringBuilder();
  protected final StringBuilder enSb = new StringBuilder();
  /**
   * Used only to format validationSummary; isValidSetup ignores it.
   */
  protected final DeployMode depMode;

  protected RACInstancesRunning(UpgLogger logger, DeployMode depMode) {
    this.depMode = depMode;
    this.logger = logger;
  }


  public static RACInstancesRunning newInstance(final UpgLogger logger, final DeployMode depMode) {
    return new RACInstancesRunning(logger, depMode);
  }


  @Override
  public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
    // Both conditions are required: a clusterware resource and DEPLOY mode.
    return uc.getRACInfo().isClusterwareResource()
            && depMode == DeployMode.DEPLOY;
  }

  /**
   * Fails if not all the RAC instances are running
   */
  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
    logger.info(lang.entxt("START"));


    logger.info(lang.entxt("PAOIR_M4", uc.getSID(), uc.getPdbList().toString()));

    boolean instancesUp = true;
    // The result comes only from getAllInstancesRunning; the buffers get a message only when it is
    // false.
    if(!uc.getRACInfo().getAllInstancesRunning()) {
        instancesUp = false;
        sb.append(lang.txt("PAOIR_M7", uc.getDbName()));
        enSb.append(lang.entxt("PAOIR_M7", uc.getDbName()));
    }

    logger.info(lang.entxt("PAOIR_M5", uc.getSID(), uc.getPdbList().toString()));

   logger.info(lang.entxt("END"));
    return instancesUp;
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    return Optional.of(sb.toString());
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.of(enSb.toString());
  }

  @Override
  public String validationSummary() {
    return lang.txt("PAOIR_M6", depMode);
  }

}
