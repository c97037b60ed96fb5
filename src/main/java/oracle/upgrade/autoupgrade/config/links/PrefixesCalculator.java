/*
 * Narrows the databases named in the config file to those meant for this host and gives each one
 * an empty UpgradeConfigBuilder. For each prefix it reads the upgrade node setting through the
 * gear's FileParser: a missing value, 'localhost' or the current hostname keeps the prefix, and
 * any other value is logged as excluded. If no prefix is left, a ConfigurationError is raised;
 * otherwise the builders keyed by prefix, and the hostname, are stored on the gear. After the
 * first execution the link only logs a skip and passes on.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.HWUtils;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

public class PrefixesCalculator extends CLILink {

  private final Language lang = Language.getInstance();
  /**
   * Assigned at the start of process and used by findCurrentHostnameDatabases, so that method
   * relies on process having set it first.
   */
  private UpgLogger logger = null;

  @Override
  public void process(SettingsGear gear) {

    logger = gear.getLogger();

    if (!gear.isFirstExecution()) {
      logger.info(lang.entxt("SKIP", this.getClass().getName()));
      nextLink(gear);
      return;
    }

    logger.debug(this.getClass().getName());

    String hostname = HWUtils.findCurrentHostname(logger);
    FileParser parser = gear.getConfigFileParser();
    List<String> allPrefixes = gear.getDirtyPrefixes();

    List<String> nodePrefixes = findCurrentHostnameDatabases(allPrefixes, parser, hostname);
    logger.info(" all prefixes: " + String.join(" ", allPrefixes));
    logger.info(" hostname: " + hostname);

    if (nodePrefixes.size() == 0) {
      logger.error(
        lang.entxt("UCF_NO_DATABASES", gear.getUserConfigFile()),
        lang.txt("UCF_NO_DATABASES", gear.getUserConfigFile())
      );
      throw new ConfigurationError(
        lang.txt("UCF_NO_DATABASES", gear.getUserConfigFile())
      );
    } 

    logger.info(" all prefixes: " + String.join(" ", allPrefixes));
    logger.info("node prefixes: " + String.join(" ", nodePrefixes));

    Map<String, UpgradeConfigBuilder> builderMap = new HashMap<String, UpgradeConfigBuilder>();
    for (String prefix : nodePrefixes) {
      builderMap.put(prefix, new UpgradeConfigBuilder () );
      // Every kept prefix gets the resolved hostname as its upgrade node value, so entries that
      // said localhost or nothing now carry this host's name.
      ConfigParameters.upgradeNode.setValue(prefix, hostname, logger);
    }
    gear.setBuilderMap(builderMap);
    gear.setHostname(hostname);

    nextLink(gear);
  }

  private List<String> findCurrentHostnameDatabases(List<String> allPrefixes, FileParser parser, String currentHost) {
    List<String> nodePrefixes = new ArrayList<String>();
    for (String prefix : allPrefixes) {
      String cNode = parser.getPropertyValue(prefix, ConfigParameters.upgradeNode.getName());
      String sid = parser.getPropertyValue(prefix, ConfigParameters.sid.getName());
      // The hostname comparison ignores case, so a node written in a different case from the one
      // findCurrentHostname returns is still kept.
      if (cNode == null || cNode.equals("localhost") || cNode.equalsIgnoreCase(currentHost)) {
        nodePrefixes.add(prefix);
      } else { 
        logger.info(
					lang.entxt("CONFIG_EXCLUDE_JOB", sid, cNode),
					lang.txt("CONFIG_EXCLUDE_JOB", sid, cNode)
				);
      }
    }

    return nodePrefixes;
  }

}
