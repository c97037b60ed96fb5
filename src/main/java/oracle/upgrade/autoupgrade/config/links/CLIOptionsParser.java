package oracle.upgrade.autoupgrade.config.links;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CLIParamsVerifier;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.ux.ConfigFileMaker;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;

import org.apache.commons.cli.CommandLine;

/**
 * This class parses and validates CLI Params
 *
 */
public final class CLIOptionsParser extends CLILink {
    private final Language lang = Language.getInstance();
    private final String[] args;

    private final Map<String, String> buildInfo;

    private boolean debug = false;
    private DeployMode deployMode = null;
    private boolean console = true;
    private boolean restoreOnFail = false;
    private boolean disableRecovery = false;
    private boolean zip = false;

    private String configValues = null;

    private String preupgrade = null;

    /**
     * Construct
     *
     * @param args this is the original set of CLI Params
     */
    public CLIOptionsParser(String[] args) {
        this.buildInfo = populateBuildInfo();
        this.args = args;
    }

    /**
     * Make sure CLI Params are sane and verify which should be available at this moment like -version, -h
     *
     * @param gear this is the settings gear
     */
    @Override
    public void process(SettingsGear gear) {

        // Parse input and get the "smart" list of CLI Options
        CLIParamsVerifier parser = new CLIParamsVerifier(args);

        // Any exception including those injected by this parser need to stop here
        if (!parser.isValid()) {

            showHelp();
            throw new ConfigurationError(parser.getParseExceptionError());
        }

        // No parse error found
        CommandLine cli = parser.getParsedCommandLineArgs();

        // Help requested, stop processing
        if (cli.hasOption(CliOption.HELP.val())) {

            showHelp();
            throw new BootStopRequest();
        }

        // Error codes
        if (cli.hasOption(CliOption.ERROR_CODE.val())) {

            String errorCode = cli.getOptionValue(CliOption.ERROR_CODE.val());

            showErrorCodes(errorCode);
            throw new BootStopRequest();
        }

        // Nothing to process
        if (cli.hasOption(CliOption.VERSION.val())) {

            showVersion();
            throw new BootStopRequest();
        }

        // Only create config file
        if (cli.hasOption(CliOption.CREATE_SAMPLE.val())) {

            createSampleConfigFile(cli.getOptionValues(CliOption.CREATE_SAMPLE.val()));
            throw new BootStopRequest();
        }

        // At this point, we want to run something, and thus, is all right to set default values for missing options
        // which don't default to false.
        if (cli.hasOption(CliOption.DEBUG.val())) {

            debug = true;
        }

        if (cli.hasOption(CliOption.MODE.val())) {
            deployMode = DeployMode.valueOf(cli.getOptionValue(CliOption.MODE.val()).toUpperCase(Locale.ENGLISH));
        }

        if (cli.hasOption(CliOption.NO_CONSOLE.val())) {

            console = false;
        }

        if (cli.hasOption(CliOption.RESTORE_ON_FAIL.val())) {

            restoreOnFail = true;
        }

        if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val())) {

            disableRecovery = true;
        }

        if (cli.hasOption(CliOption.ZIP.val())) {

            zip = true;
        }

        if (cli.hasOption(CliOption.CONFIG_VALUES.val())) {

            configValues = cli.getOptionValue(CliOption.CONFIG_VALUES.val());

            if (configValues == null) {

                configValues = ""; // Default is empty string
            }
        }

        if (cli.hasOption(CliOption.PREUPGRADE.val())) {

            preupgrade = cli.getOptionValue(CliOption.PREUPGRADE.val());

            if (preupgrade != null) {
                // A preupgrade value turns the console off unless -console is given
                if  (!cli.hasOption(CliOption.CONSOLE.val())) {

                    console = false;
                }
            }
        }

        // -system_restore DB1,DB4
        // Forces DEPLOY mode
        List<String> jobsToRestore;
        if (cli.hasOption(CliOption.SYSTEM_RESTORE.val())) {

            deployMode = DeployMode.DEPLOY;
            console = cli.hasOption(CliOption.CONSOLE.val());

            String[] srOptions = cli.getOptionValues(CliOption.SYSTEM_RESTORE.val());
            jobsToRestore = Arrays.asList(srOptions[1].replaceAll("\\s+", "").split(","));
        } else {

            jobsToRestore = Collections.emptyList();
        }


        // -clear_recovery_data DB1,DB4
        List<String> jobsToRemove;
        if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val())) {
            String[] srOptions = cli.getOptionValues(CliOption.CLEAR_RECOVERY_DATA.val());

            if (srOptions == null) {

                jobsToRemove = Collections.emptyList();
            } else {

                jobsToRemove = Arrays.asList(srOptions[1].replaceAll("\\s+", "").split(","));
            }
        } else {

            jobsToRemove = Collections.emptyList();
        }

        gear.setDebug(debug);
        gear.setDeployMode(deployMode);
        gear.setConsole(console);
        gear.setRestoreOnFail(restoreOnFail);
        gear.setOptionsList(cli);
        gear.setBuildInfo(buildInfo);
        gear.setDisableRecovery(disableRecovery);
        gear.setZip(zip);
        gear.setConfigValues(configValues);
        gear.setPreupgrade(preupgrade);
        gear.setSystemRestores(jobsToRestore);
        gear.setRemoveJobs(jobsToRemove);

        if (debug) {
            StdUtil.errPrintln(this.getClass().getName());
        }

        nextLink(gear);
    }

    /**
     * Creates a Sample config file so users don't have to come up with configs
     *
     * @param taskOptions the task options given on the command line
     */
    private void createSampleConfigFile(String[] taskOptions) {

        StdUtil.println(lang.txt("OP_FILE_CREATED", ConfigFileMaker.createConfigFile(taskOptions, buildInfo)));
    }

    /**
     * Show help text
     */
    private void showHelp() {

        StdUtil.errPrintln(lang.txt("AU_HELP_TEXT"));
    }


    /**
     * Extract and provide build info from resource file
     *
     * @return map of the build properties
     */
    private Map<String, String> populateBuildInfo() {

        ResourceBundle buildInfo = ResourceBundle.getBundle("resources.common.build_info");

        Map<String, String> map = new HashMap<>();

        Enumeration<String> enumeration = buildInfo.getKeys();

        // Put all properties into map
        while(enumeration.hasMoreElements()) {
            String key = enumeration.nextElement();

            String value;

            if (buildInfo.containsKey(key))
                value = buildInfo.getString(key);
            else
                value = "N/A";


            map.put(key, value);
        }

        return map;
    }

    /**
     * Show Version Text
     */
    private void showVersion() {

        StringBuilder sb = new StringBuilder();

        // Show what each key-value
        for (String info: Arrays.asList("version", "date", "hash", "hash_date", "supported_target_versions", "type")) {

            String key = String.format("build.%s", info);

            sb.append(key).append(" ").append(buildInfo.get(key)).append(Constants.NEW_LINE);
        }

        StdUtil.println(sb.toString());
    }

    /**
     * Show List of Errors
     */
    private void showErrorCodes(String errorCode) {
        StringBuilder sb = new StringBuilder();
        List<String> errorList = Language.getInstance().createErrorList(errorCode);

        if (errorList.isEmpty()) {
            StdUtil.println("\n" + lang.txt("CANNOT_FOUND_ERROR_CODE") + "\n");
            return;
        }

        sb.append(System.lineSeparator());

        for (String str: errorList) {

            sb.append(str).append(System.lineSeparator());
        }

        StdUtil.print(sb.toString());
    }
}
