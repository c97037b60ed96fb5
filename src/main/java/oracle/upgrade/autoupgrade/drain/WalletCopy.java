/*
 * Copies the job's wallet files as a drain step. The job id given to the constructor is stored
 * through BackBone, and executeStep reads it back through getJob() to build a Wallet from the
 * config, the drain logger and that id, then calls copyWallet.
 */
package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Copy wallet files across file systems.
 */
public class WalletCopy extends BackBone implements DrainStep
{
  private final UpgradeConfig upgcfg;
  private final UpgLogger drainLogger;
  private final Language lang = Language.getInstance();

  WalletCopy(UpgradeConfig upgcfg, UpgLogger drainLogger, int jobId)
  {
    setJobId(jobId);
    this.upgcfg = upgcfg;
    this.drainLogger = drainLogger;
  }

  public void executeStep() throws AutoUpgException
  {
    // A new Wallet is built on each run, so no wallet state is kept between calls.
    Wallet wallet = new Wallet(upgcfg, drainLogger, this.getJob().getJobId());
    wallet.copyWallet();
  }

  public String getMessage()
  {
    return lang.txt("WALLET_MSG");
  }
}
