/*
 * On non-Windows hosts, checks that the operating-system user running the tool owns both the
 * source and the target Oracle home directories. appliesTo selects the deploy modes: DEPLOY
 * always, UPGRADE and POSTFIXUPS never, and the other modes only when both homes are set and the
 * source version is at least V122. isValidSetup skips homes that are identical, missing or not
 * directories. It reads each owner through NIO and stores a localized and an English message in
 * fields when it fails. The broken-rule getters expose those fields as Optionals.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Check current user and owner of source and target Oracle Homes
 */
public class OracleHomeSameOwner implements Validable {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  /**
   * Stays null unless isValidSetup fails, so getBrokenRuleDetails returns an empty Optional after
   * a passing or skipped check.
   */
  private String message = null;
  private String messageEN = null;

  private OracleHomeSameOwner(UpgLogger logger) {
    this.logger = logger;
  }

  public static OracleHomeSameOwner newInstance(final SettingsGear gear) {
    return new OracleHomeSameOwner(gear.getLogger());
  }

  @Override
  public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {

    // No owner concept in Windows
    if (Constants.IS_WINDOWS) {
      return false;
    }

    // DEPLOY applies without looking at the home settings or the source version.
    if (depMode == DeployMode.DEPLOY) {
      return true;
    }

    if (depMode == DeployMode.UPGRADE
        || depMode == DeployMode.POSTFIXUPS) {
      return false;
    }

    // For the remaining modes, both homes must be defined
    boolean isOneSourceHome = !uc.getSourceHome().equals("N/A");
    // "N/A" marks an unset home; both homes must be set, and cmpVersions must rank the source
    // version at or above V122.
    boolean isOneTargetHome = !uc.getTargetHome().equals("N/A");

    return isOneSourceHome && isOneTargetHome && Utilities.cmpVersions(uc.getSourceVersion(), Version.V122) >= 0;
  }

  @Override
  public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {

    final String sourceHome = uc.getSourceHome();
    final String targetHome = uc.getTargetHome();

    // No check
    if (sourceHome.equals(targetHome)) {
      // The homes are compared as plain strings, so "/u01/home" and "/u01/home/" count as
      // different homes.
      return true;
    }

    final Path sourcePath = Paths.get(uc.getSourceHome());
    final Path targetPath = Paths.get(uc.getTargetHome());

    // A missing or non-directory home makes the check pass; this validator does not report such
    // paths.
    if (!Files.exists(sourcePath) || !Files.isDirectory(sourcePath)) {
      return true;
    }

    if (!Files.exists(targetPath) || !Files.isDirectory(targetPath)) {
      return true;
    }

    String sourceOwner;

    try {
      sourceOwner = getOwner(sourcePath);
    } catch (IOException e) {
      // An unreadable owner is reported with the home's configured string, and the check stops
      // before the target home is examined.
      message = lang.txt("OHSO_M3", sourceHome);
      messageEN = lang.entxt("OHSO_M3", sourceHome);
      return false;
    }

    String targetOwner;
    try {
      targetOwner = getOwner(targetPath);
    } catch (IOException e) {
      message = lang.txt("OHSO_M3", targetHome);
      messageEN = lang.entxt("OHSO_M3", targetHome);
      return false;
    }

    // Each owner must equal Constants.USERNAME; for example, if the source home belongs to that
    // user but the target home does not, OHSO_M2 names both homes.
    if (!sourceOwner.equals(Constants.USERNAME) || !targetOwner.equals(Constants.USERNAME)) {
      message = lang.txt("OHSO_M2", sourceHome, targetHome);
      messageEN = lang.entxt("OHSO_M2", sourceHome, targetHome);
      return false;
    }

    return true;
  }

  private String getOwner(Path path) throws IOException {
    logger.info(lang.entxt("OHSO_M4", path.toString()));

    // This branch throws an unchecked exception that isValidSetup does not catch; appliesTo
    // returns false on Windows before the check runs.
    if (Constants.IS_WINDOWS) {
      throw new IllegalStateException();
    }

    return java.nio.file.Files.getOwner(path).getName();
  }


  @Override
  public Optional<String> getBrokenRuleDetails() {
    return Optional.ofNullable(message);
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.ofNullable(messageEN);
  }

  @Override
  public String validationSummary() {
    return lang.txt("OHSO_M1");
  }
}
