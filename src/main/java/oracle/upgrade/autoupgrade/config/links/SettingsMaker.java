/*
 * Final assembly step: copies the values gathered on the gear by earlier links into a
 * SettingsBuilder, builds the Settings object and passes on. Only the first execution builds
 * anything; later ones log a skip and leave any existing instance untouched.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Link of the settings chain in charge of putting together
 * the settings object and registering it as the shared
 * Settings instance.
 */
public final class SettingsMaker extends CLILink {

  private final Language lang = Language.getInstance();

  @Override
  public void process(SettingsGear gear) {

    UpgLogger logger = gear.getLogger();

    if (!gear.isFirstExecution()) {
      logger.info(lang.entxt("SKIP", this.getClass().getName()));
      nextLink(gear);
      return;
    }

    logger.debug(this.getClass().getName());
    logger.debug("Crafting final settings object");

    // Every value comes from the gear, so the earlier links must already have filled it. The
    // before and after actions are looked up in the user actions by their ConfigParameters key.
    Settings settings = new SettingsBuilder()
            .setUpgLogger(gear.getLogger())
            .setStateFile(gear.getStateFile())
            .setAutoUpgLogs(gear.getLogsBase())
            .setConfigFilesBase(gear.getConfigFilesBase()) // configuration files
            .setConfigFilePath(gear.getUserConfigFile())
            .setSettingsFilePath(gear.getInternalConfigFile())
            .setConsole(gear.isConsole())
            .setDepMode(gear.getDeployMode())
            .setFirstExecution(gear.isFirstExecution())
            .setBuild(gear.getBuildInfo())
            .setDebug(gear.isDebug())
            .setDbs(gear.getUpgradeConfigs())
            .addSysParams(gear.getRawSettings())
            .setRestoreOnFail(gear.isRestoreOnFail())
            .setAfterAction(gear.getUserActions().get(ConfigParameters.afterAction))
            .setBeforeAction(gear.getUserActions().get(ConfigParameters.beforeAction))
            .setUserConfigChecksum(gear.getUserConfigChecksum())
            .setInternalConfigChecksum(gear.getInternalConfigChecksum())
            .setGlobalLogsBase(gear.getGlobalLogsBase())
            .setSqlFileDir(gear.getSqlFileDir())
            .hostname(gear.getHostname())
            .startTime(gear.getAuStartTime())
            .setFastDeploy(gear.useFastDeploy())
            .create();

    // Reached only once create() returns, so a failure inside the builder leaves any earlier
    // instance in place.
    Settings.setInstance(settings);

    nextLink(gear);
  }
}
