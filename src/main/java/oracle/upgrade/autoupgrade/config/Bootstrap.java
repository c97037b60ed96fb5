/*
 * Builds a SettingsGear by passing it through a fixed, ordered list of CLILink steps, starting
 * from the raw command line arguments and the jobs table. processCLIParams wires each link to the
 * one after it and calls only the first, so the list order is the run order. Whether a later link
 * runs depends on each earlier link forwarding the gear. Once the chain returns and the gear is
 * not in zip mode, the gear's full string form goes to its own logger at debug level.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.links.AutoUpgradeLocker;
import oracle.upgrade.autoupgrade.config.links.CLIOptionsParser;
import oracle.upgrade.autoupgrade.config.links.ContextFinder;
import oracle.upgrade.autoupgrade.config.links.FastDeployEvaluation;
import oracle.upgrade.autoupgrade.config.links.GlobalConstants;
import oracle.upgrade.autoupgrade.config.links.GlobalParametersValidator;
import oracle.upgrade.autoupgrade.config.links.InclusionListResolver;
import oracle.upgrade.autoupgrade.config.links.InternalSettingsParser;
import oracle.upgrade.autoupgrade.config.links.JobRulesValidator;
import oracle.upgrade.autoupgrade.config.links.LoggerMaker;
import oracle.upgrade.autoupgrade.config.links.LoginFileCreator;
import oracle.upgrade.autoupgrade.config.links.MigrationAssistant;
import oracle.upgrade.autoupgrade.config.links.ParameterFileValidator;
import oracle.upgrade.autoupgrade.config.links.PreCreateConfig;
import oracle.upgrade.autoupgrade.config.links.PrefixesCalculator;
import oracle.upgrade.autoupgrade.config.links.SettingsMaker;
import oracle.upgrade.autoupgrade.config.links.UserConfigAssembler;
import oracle.upgrade.autoupgrade.config.links.UserConfigCrafter;
import oracle.upgrade.autoupgrade.config.links.UserConfigGlobalValidator;
import oracle.upgrade.autoupgrade.config.links.UserConfigRuleValidator;
import oracle.upgrade.autoupgrade.config.links.ZipMaker;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * Builds the settings by running the command line arguments through a chain of links
 */
public final class Bootstrap {
    
    /**
     * Raw command line arguments, given unchanged to both the option parsing link and the logger
     * link.
     */
    private final String[] args;
    /**
     * Jobs table that is only handed on to the ContextFinder link; Bootstrap itself never reads
     * it.
     */
    private final Map<Integer,Job> jobsTable;

    public Bootstrap(final String[] args, 
                     final Map<Integer,Job> jobsTable) {
        this.args = args;
        this.jobsTable = jobsTable;
    }
    
    /**
     * A new gear is created on every call, so repeated calls rebuild the settings from scratch
     * rather than reusing earlier results.
     */
    public SettingsGear processCLIParams() {
        final SettingsGear gear = new SettingsGear();
        final List<CLILink> links = Arrays.asList(
                new CLIOptionsParser(args),
                new PreCreateConfig(),
                new GlobalConstants(),
                new ZipMaker(),
                new AutoUpgradeLocker(),
                new LoggerMaker(args),
                new ContextFinder(jobsTable),
                new InternalSettingsParser(),
                new LoginFileCreator(),
                new UserConfigGlobalValidator(),
                new PrefixesCalculator(),
                new FastDeployEvaluation(),
                new MigrationAssistant(),
                new InclusionListResolver(),
                new GlobalParametersValidator(),
                new UserConfigAssembler(),
                new UserConfigCrafter(),
                new ParameterFileValidator(),
                new UserConfigRuleValidator(),
                new SettingsMaker(),
                new JobRulesValidator()
        );
        // Chain each link to the next one
        for(int i=0;i<links.size()-1;i++) {
            // Link i points to link i+1, and the last link keeps its null successor, which
            // CLILink.nextLink treats as the end of the chain.
            links.get(i).setNextLink(links.get(i+1));
        }
        // Only the first link is invoked directly; a link that throws or does not call nextLink
        // stops every link after it, and the gear is returned as far as it got.
        links.get(0).process(gear);
        if (!gear.isZip()) {
            final UpgLogger logger = gear.getLogger();
            logger.debug(gear.toString());
        }
        return gear;
    }
}
