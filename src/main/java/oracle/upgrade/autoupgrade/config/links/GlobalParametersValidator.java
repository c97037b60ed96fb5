/*
 * Checks the global part of the upgrade configuration as one link in a chain of CLILink steps,
 * each of which receives the SettingsGear and hands it on with nextLink. On the first execution it
 * checks the four global pfile parameters together, then resolves the global before and after user
 * actions and registers them on the gear. On later executions it only forwards the gear. Failures
 * are gathered in the errors list and thrown together as one ConfigurationError, so the next link
 * runs only when no check added a message.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UserAction;

public class GlobalParametersValidator extends CLILink {
    private final Language lang = Language.getInstance();
    /**
     * Holds the translated messages from both checks, so all problems are reported together
     * instead of stopping at the first one.
     */
    private final List<String> errors = new ArrayList<>();
    private UpgLogger logger;

    @Override
    public void process(SettingsGear gear) {
        logger = gear.getLogger();

        // Validation happens once; repeated passes through the chain skip straight to the next
        // link.
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIPPING_LINK", this.getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(this.getClass().getName());


        validateGlobalPfiles();

        validateGlobalUserActions(gear);

        if (errors.size() != 0) {
            // Joining with the platform line separator puts each collected problem on its own line
            // of the exception text.
            String errorsText = String.join(System.lineSeparator(), errors);
            throw new ConfigurationError(errorsText);
        }

        nextLink(gear);
    }

    private void validateGlobalUserActions(SettingsGear gear) {
        UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger, gear.getDeployMode());

        logger.debug("validating global user-defined before action");
        UserAction beforeActionGlobal = ucv.validateAction(ConfigParameters.beforeAction.getGlobalValue());

        // An action that fails validation gets one message; a valid action of SQL type gets
        // another, because a global action may not be SQL. Each message is logged in its logging
        // form and stored in its display form.
        if (!beforeActionGlobal.isValid()) {
            logger.error(lang.entxt("UCM_1", beforeActionGlobal.getScript()));
            errors.add(lang.txt("UCM_1", beforeActionGlobal.getScript()));
        } else if (beforeActionGlobal.getActionType() == UserAction.Type.SQL) {
            logger.error(lang.entxt("UCM_7", beforeActionGlobal.getScript()));
            errors.add(lang.txt("UCM_7", beforeActionGlobal.getScript()));
        }

        // The action is registered on the gear even when it failed a check; the exception thrown
        // in process then stops the chain.
        gear.addUserAction(ConfigParameters.beforeAction, beforeActionGlobal);
        logger.debug("validating global user-defined after action");
        UserAction afterActionGlobal = ucv.validateAction(ConfigParameters.afterAction.getGlobalValue());

        if (!afterActionGlobal.isValid()) {
            logger.error(lang.entxt("UCM_3", afterActionGlobal.getScript()));
            errors.add(lang.txt("UCM_3", afterActionGlobal.getScript()));
        } else if (afterActionGlobal.getActionType() == UserAction.Type.SQL) {
            logger.error(lang.entxt("UCM_2", afterActionGlobal.getScript()));
            errors.add(lang.txt("UCM_2", afterActionGlobal.getScript()));
        }

        gear.addUserAction(ConfigParameters.afterAction, afterActionGlobal);
    }


    private void validateGlobalPfiles() {
        // Keyed by file value, with the parameter key as the map value. If two parameters name the
        // same file, the later put replaces the key. For example, if the del-during and del-after
        // parameters share one path, the map has three entries and that path maps to the del-after
        // key.
        Map<String, String> globalPfiles = new LinkedHashMap<>();
        globalPfiles.put(ConfigParameters.delDuringUpg.getGlobalValue(), ConfigParameters.delDuringUpg.getGlobalKey());
        globalPfiles.put(ConfigParameters.addDuringUpg.getGlobalValue(), ConfigParameters.addDuringUpg.getGlobalKey());
        globalPfiles.put(ConfigParameters.delAfterUpg.getGlobalValue(), ConfigParameters.delAfterUpg.getGlobalKey());
        globalPfiles.put(ConfigParameters.addAfterUpg.getGlobalValue(), ConfigParameters.addAfterUpg.getGlobalKey());

        // Only one combined message is added, however many of the pfiles fail.
        if (ConfigUtils.pfilesAreInvalid(globalPfiles, logger)) {
            logger.error(lang.entxt("UCM_17"));
            errors.add(lang.txt("UCM_17"));
        }
    }
}
