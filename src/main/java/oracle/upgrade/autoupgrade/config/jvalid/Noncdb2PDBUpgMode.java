package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * <p>Validates that in {@code UPGRADE} mode a job only uses
 * {@code WorkOption.normal} or {@code WorkOption.noncdb2pdb}.</p>
 *
 */
public class Noncdb2PDBUpgMode implements Validable
{

  private String message = null;
  private String messageEN = null;

  private Noncdb2PDBUpgMode()
  {
  }

  /**
   * <p>Returns a new instance of the validator.</p>
   *
   * @return a test instance
   */
  public static Noncdb2PDBUpgMode newInstance()
  {
    return new Noncdb2PDBUpgMode();
  }

  /**
   * <p>Applies in {@code UPGRADE} mode.</p>
   *
   * @param puc       associated {@code UpgradeConfig} object
   * @param depMode   active deploy mode
   * @return true if configuration applies to this test; otherwise, false.
   */
  @Override
  public boolean appliesTo(UpgradeConfig puc, DeployMode depMode)
  {
    return depMode.equals(DeployMode.UPGRADE);
  }

  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode)
  {
    WorkOption workOption = uc.getWorkOption();
    if (!(workOption == WorkOption.normal || workOption == WorkOption.noncdb2pdb))
    {
      message = uc.getSID() + " "
              + Language.getInstance().txt("N2P_M1");
      messageEN = uc.getSID() + " "
              + Language.getInstance().entxt("N2P_M1");
      return false;
    }
    return true;
  }

  @Override
  public Optional<String> getBrokenRuleDetails()
  {
    return Optional.ofNullable(message);
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN()
  {
    return Optional.ofNullable(messageEN);
  }

  @Override
  public String validationSummary()
  {
    return Language.getInstance().txt("TCA_M5");
  }

}
