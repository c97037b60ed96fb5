package oracle.upgrade.autoupgrade.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.ux.ConfigFileMaker;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * This parser will throw an exception if there are any unrecognized command
 * line options OR if the aggregation of valid command line options does not
 * make sense as a whole.
 */
class StrictParser extends DefaultParser {

    private final Language lang = Language.getInstance();

    /**
     * Parse the arguments according to the specified options and properties.
     *
     * @param options         the specified Options
     * @param arguments       the command line arguments
     * @param stopAtNonOption if <tt>true</tt> an unrecognized argument stops
     *                        the parsing and the remaining arguments are added to the
     *                        {@link CommandLine}s args list. If <tt>false</tt> an unrecognized
     *                        argument triggers a ParseException.
     *
     * @return the parsed command line
     * @throws ParseException           if there are any problems encountered while parsing the
     *                                  command line tokens or the options do not fit together.
     */
    @Override
    public CommandLine parse(Options options, String[] arguments, boolean stopAtNonOption) throws ParseException {

        // no arguments
        if (arguments.length == 0) {
            throw new ParseException(lang.txt("SP_MSG_7"));
        }

        // let the default parser do the initial work
        CommandLine cli = super.parse(options, arguments, stopAtNonOption);
        StringBuilder sb = new StringBuilder();
        for (Option option : cli.getOptions()) {
            sb.append(option.getArgName()).append(" ");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        // unrecognized options
        if (stopAtNonOption && cli.getArgList().size() > 0) {
            throw new UnrecognizedOptionException(lang.txt("SP_ERR_1", cli.getArgList().toString()));
        }

        // duplicate options
        Set<Option> uniques = new HashSet<>();
        for (Option option : cli.getOptions()) {
            if (!uniques.add(option)) {
                throw new ParseException(lang.txt("SP_ERR_2", option.getArgName()));
            }
        }

        boolean has_config_values_or_preupgrade = cli.hasOption(CliOption.CONFIG_VALUES.val()) ||
                cli.hasOption(CliOption.PREUPGRADE.val());

        if (cli.getOptions().length == 1 &&
                !(cli.hasOption(CliOption.HELP.val()) || cli.hasOption(CliOption.ERROR_CODE.val()) ||
                        cli.hasOption(CliOption.VERSION.val()) || cli.hasOption(CliOption.CREATE_SAMPLE.val()) ||
                        has_config_values_or_preupgrade)) {
            throw new ParseException(lang.txt("SP_MSG_9", CliOption.CONFIG.val()));
        }

        if (cli.hasOption(CliOption.PREUPGRADE.val())) {
            String mode = null;
            if (cli.hasOption(CliOption.MODE.val())) {
                mode = cli.getOptionValue(CliOption.MODE.val());
            }

            if (mode != null && (!mode.equalsIgnoreCase(DeployMode.ANALYZE.name()) &&
                    !mode.equalsIgnoreCase(DeployMode.FIXUPS.name()) &&
                    !mode.equalsIgnoreCase(DeployMode.POSTFIXUPS.name())) &&
                    !cli.hasOption(CliOption.ZIP.val())) {
                throw new ParseException(lang.txt("SP_ERR_11"));
            }

            if (cli.hasOption(CliOption.CONFIG_VALUES.val())) {
                throw new ParseException(lang.txt("SP_ERR_12", CliOption.CONFIG_VALUES.val()));
            }

        }

        // missing option dependencies
        if (cli.hasOption(CliOption.MODE.val()) && !(cli.hasOption(CliOption.CONFIG.val()) ||
                has_config_values_or_preupgrade)) {
            throw new ParseException(lang.txt("SP_ERR_3", sb.toString(), CliOption.CONFIG.val()));
        }
        if (cli.hasOption(CliOption.ZIP.val())
                && !(cli.hasOption(CliOption.PREUPGRADE.val())
                || cli.hasOption(CliOption.CONFIG.val())
                || cli.hasOption(CliOption.CONFIG_VALUES.val()))) {
            throw new ParseException(lang.txt("SP_ERR_ZIP", sb.toString(), CliOption.CONFIG.val()));
        }

        // clear recovery data needs a config, zip, config values or preupgrade option
        if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val())) {
            boolean invalidCombination = !cli.hasOption(CliOption.CONFIG.val()) &&
                    !cli.hasOption(CliOption.ZIP.val()) && !has_config_values_or_preupgrade;
            if (invalidCombination) {
                throw new ParseException(lang.txt("SP_ERR_8", sb.toString(), CliOption.CLEAR_RECOVERY_DATA.val(), CliOption.CONFIG.val()));
            }
            ValidJobInfo(CliOption.CLEAR_RECOVERY_DATA.val(), cli);
        }

        if (cli.hasOption(CliOption.CONFIG.val()) || cli.hasOption(CliOption.CONFIG_VALUES.val())) {
            boolean operation = cli.hasOption(CliOption.MODE.val()) ||
                    cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()) ||
                    cli.hasOption(CliOption.SYSTEM_RESTORE.val()) ||
                    cli.hasOption(CliOption.ZIP.val());
            if (!operation) {
                throw new ParseException(lang.txt("SP_ERR_7", sb.toString(), CliOption.MODE.val(), CliOption.CLEAR_RECOVERY_DATA.val(), CliOption.CONFIG.val()));
            }
        }

        if (cli.hasOption(CliOption.ZIP.val()) && (cli.hasOption(CliOption.MODE.val()) || cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()))) {
            throw new ParseException(lang.txt("SP_ERR_ZIP", sb.toString(), CliOption.CONFIG.val()));
        }

        if (cli.hasOption(CliOption.SETTINGS.val())
                && !cli.hasOption(CliOption.CONFIG.val())
                && !has_config_values_or_preupgrade) {
            throw new ParseException(lang.txt("SP_ERR_4", sb.toString(), CliOption.SETTINGS.val(), CliOption.CONFIG.val()));
        }

        // -create_sample
        if (cli.hasOption(CliOption.CREATE_SAMPLE.val())) {
            String[] createSampleOptions = cli.getOptionValues(CliOption.CREATE_SAMPLE.val());
            if (createSampleOptions == null || createSampleOptions.length == 0) {
                // -create_sample with no arguments supplied
                throw new ParseException(lang.txt("SP_ERR_5", CliOption.CREATE_SAMPLE.val(), lang.txt("SP_ERR_10")));
            } else {

                String subParam = createSampleOptions[0].toLowerCase(Locale.ENGLISH);
                if (!subParam.equals(CliOption.SETTINGS.val()) &&
                        !subParam.equals(CliOption.CONFIG.val())) {
                    // -create_sample with one invalid argument supplied
                    throw new ParseException(lang.txt("SP_ERR_5", CliOption.CREATE_SAMPLE.val(), subParam));
                } else {
                    if (createSampleOptions.length == 3) {
                        String lastParam = createSampleOptions[2];
                        if (!subParam.equals(CliOption.CONFIG.val())) {
                            // -create_sample with three arguments supplied is only
                            // valid for the config sample
                            throw new ParseException(lang.txt("SP_ERR_5", CliOption.CREATE_SAMPLE.val(), lastParam));
                        }
                        if (!ConfigFileMaker.ConfigType.isConstant(lastParam)) {
                            // -create_sample with three arguments supplied and the third
                            // one specifies an invalid config level (defined in config file maker)
                            throw new ParseException(lang.txt("SP_ERR_5", CliOption.CREATE_SAMPLE.val(), lastParam));
                        }
                    }
                }

            }
        }

        // zip destination
        if (cli.hasOption(CliOption.ZIP_DESTINATION.val()) && (cli.hasOption(CliOption.MODE.val()) ||
                cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()))) {
            throw new ParseException(lang.txt("SP_ERR_6", sb.toString()));
        }

        // -mode
        if (cli.hasOption(CliOption.MODE.val())) {
            String subParam = cli.getOptionValue(CliOption.MODE.val()).toUpperCase(Locale.ENGLISH);
            try {
                DeployMode.valueOf(subParam);
            } catch (IllegalArgumentException e) {
                throw new ParseException(lang.txt("SP_ERR_5", CliOption.MODE.val(), subParam));
            }
        }

        // it is perfectly legal to supply a command line of -help or
        // -version and only those options; do not throw an Exception
        // when these combinations are the case; otherwise the generic
        // check is to throw an exception if other arguments were supplied
        // along with the following arguments.
        if (((cli.hasOption(CliOption.CREATE_SAMPLE.val())
                || cli.hasOption(CliOption.HELP.val())
                || cli.hasOption(CliOption.VERSION.val())
                || cli.hasOption(CliOption.ERROR_CODE.val()))
                && cli.getOptions().length > 1)) {
            throw new ParseException(lang.txt("SP_ERR_6", sb.toString()));
        }

        if (cli.hasOption(CliOption.SYSTEM_RESTORE.val())) {
            boolean invalidCombination = (cli.hasOption(CliOption.MODE.val()) || cli.hasOption(CliOption.ZIP.val()) ||
                    cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()));
            if (invalidCombination) {
                throw new ParseException(lang.txt("SP_MSG_13", CliOption.SYSTEM_RESTORE.val()));
            }
            ValidJobInfo(CliOption.SYSTEM_RESTORE.val(), cli);
        }

        return cli;
    }

    /**
     * Check the arguments passed for the
     * valid jobs list.
     *
     * @param cliVal Option to check for jobs
     *
     * @param cli    CLI object
     * @throws ParseException whenever there is a problem with the jobs
     *                        specified as an option.
     */
    private void ValidJobInfo(String cliVal, CommandLine cli) throws ParseException {
        String[] jobOptions = cli.getOptionValues(cliVal);
        if (cliVal.equals(CliOption.SYSTEM_RESTORE.val())) {
            if (jobOptions == null || jobOptions.length != 2) {
                // no job option specified
                throw new ParseException(lang.txt("SP_MSG_14", cliVal));
            }
        } else {
            if (jobOptions == null) {
                return; // all jobs
            } else if (jobOptions.length != 2) {
                // no job option specified
                throw new ParseException(lang.txt("SP_MSG_14", cliVal));
            }
        }
        String jobsOption = '-' + CliOption.JOBS.val();
        if (!jobOptions[0].equals(jobsOption)) {
            throw new ParseException(lang.txt("SP_MSG_14", cliVal));
        }

        // Remove any whitespaces
        String listOfJobs = jobOptions[1].replaceAll("\\s+", "");
        // check for a valid jobID list of Integers
        Pattern pattern = Pattern.compile("\\d+(,\\d+)*");
        Matcher m = pattern.matcher(listOfJobs);

        if (!m.matches()) {
            throw new ParseException(lang.txt("SP_MSG_15", cliVal));
        }
        // check for any duplicates
        Set<String> jobs = new HashSet<>();
        for (String jobId : listOfJobs.split(",")) {
            if (jobs.contains(jobId)) {
                throw new ParseException(lang.txt("SP_MSG_15", cliVal));
            } else {
                jobs.add(jobId);
            }
        }
    }
}
