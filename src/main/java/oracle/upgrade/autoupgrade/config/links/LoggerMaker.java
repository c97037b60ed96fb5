/*
 * Creates the run's logger under the gear's log base directory, with a main log, a local user log
 * and an incidents log. It stores the logger in the gear, records the deploy mode, build info and
 * command line, and then continues the chain. Unlike the other links shown, it runs on every
 * execution.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

public final class LoggerMaker extends CLILink {
    private final Language lang = Language.getInstance();
    private final String[] args;

    public LoggerMaker(final String[] args) {
        super();
        this.args = args;
    }

    @Override
    public void process(SettingsGear gear) {
        // No logger exists yet, so in debug mode the class name goes straight to standard error.
        if (gear.isDebug()) {
            StdUtil.errPrintln(this.getClass().getName());
        }
        final String logName = "autoupgrade.log";
        final String userName = "autoupgrade_user.log";
        final String incidentsName = "autoupgrade_err.log";
        final UpgLogger logger = new UpgLoggerBuilder(gear.getLogsBase())
                                     .newAppender(logName)
                                     .newLocalAppender(userName)
                                     .newIncidentsAppender(incidentsName)
                                     .debug(gear.isDebug())
                                     .create();

        // The deploy mode may be unset at this point. A null mode gets a separate message instead
        // of failing on name().
        if (gear.getDeployMode() != null) {
            logger.info(lang.entxt("LM_1", gear.getDeployMode().name()));
        } else {
            logger.info(lang.entxt("LM_2"));
        }
        // The other links shown take their logger from gear.getLogger(), so it is stored here
        // before the chain moves on.
        gear.setLogger(logger);
        Utilities.printBuildInfo(logger, gear.getBuildInfo());
        logger.info(lang.entxt("UCF_COMMAND_LINE",
                               String.join(" ", args)));

        this.nextLink(gear);
    }

}
