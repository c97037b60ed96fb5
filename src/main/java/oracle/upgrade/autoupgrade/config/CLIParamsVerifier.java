/*
 * Declares the accepted command line options, with their value counts and localized help texts,
 * and parses the stored arguments against them. The constructor builds the whole Options set up
 * front. isValid must run before getParsedCommandLineArgs, which stays null until a parse
 * succeeds. A failed parse does not throw; it records the parser's message for
 * getParseExceptionError. Choices that may not be combined are grouped in two OptionGroups.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Objects;

import oracle.upgrade.commons.lang.Language;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public final class CLIParamsVerifier {

	/**
	 * Arguments to check, kept as given; parsing happens only in isValid, not at construction.
	 */
	private final String[] args;
	/**
	 * Set only by a successful isValid; null before that and after a failed first parse.
	 */
	private CommandLine commandLine=null;
	/**
	 * Holds "N/A" until a parse fails, then that failure's message; a later successful parse does
	 * not reset it.
	 */
	private String parseExceptionError = "N/A";
	private final Options options = new Options();

	/**
	 * 
	 * Constructor
	 * 
	 * @param args
	 */
    public CLIParamsVerifier(final String[] args) {
    	// A null array fails here with a NullPointerException instead of surfacing later inside
    	// the parser.
    	this.args = Objects.requireNonNull(args);
        // Every option's help text is looked up through this Language instance by an OP_ key, so
        // descriptions follow the active language.
        final Language lang = Language.getInstance();
        final Option settings = Option.builder(CliOption.SETTINGS.val())
                .argName(CliOption.SETTINGS.val()).desc(lang.txt("OP_SETTINGS")).hasArg(true).required(false).numberOfArgs(1).build();
        final Option config = Option.builder(CliOption.CONFIG.val())
                .argName(CliOption.CONFIG.val()).desc(lang.txt("OP_CONFIG")).hasArg(true).numberOfArgs(1).build();
        // One value marked optional, so config_values may be given bare or with a single value.
        final Option configValues = Option.builder(CliOption.CONFIG_VALUES.val())
                .argName(CliOption.CONFIG_VALUES.val()).desc(lang.txt("OP_CONFIG_VALUES")).optionalArg(true).numberOfArgs(1).build();
        final Option preupgrade = Option.builder(CliOption.PREUPGRADE.val())
                .argName(CliOption.PREUPGRADE.val()).desc(lang.txt("OP_PREUPGRADE")).required(false).hasArg(true).numberOfArgs(1).build();
        final Option help = Option.builder(CliOption.HELP.val())
                .argName(CliOption.HELP.val()).required(false).hasArg(false).desc(lang.txt("OP_HELP")).build();
        // Like config_values, error_code accepts either no value or one value.
        final Option error_code = Option.builder(CliOption.ERROR_CODE.val())
                .argName(CliOption.ERROR_CODE.val()).required(false).hasArg(true).desc(lang.txt("OP_ERROR_CODE")).optionalArg(true).numberOfArgs(1).build();
        final Option zip = Option.builder(CliOption.ZIP.val())
                .argName(CliOption.ZIP.val()).required(false).hasArg(false).desc(lang.txt("OP_ZIP")).build();
        final Option zip_dest = Option.builder(CliOption.ZIP_DESTINATION.val())
        		.argName(CliOption.ZIP_DESTINATION.val()).desc(lang.txt("OP_ZIP_DEST"))
        		.hasArg(true).numberOfArgs(1).build();
        final Option sid = Option.builder(CliOption.SID.val())
                .argName(CliOption.SID.val()).required(false).hasArg(true).desc(lang.txt("OP_SID")).numberOfArgs(1).build();
        final Option mode = Option.builder(CliOption.MODE.val())
        		.argName(CliOption.MODE.val()).desc(lang.txt("OP_MODE"))
        		.hasArg(true).numberOfArgs(1).build();
        final Option version = Option.builder(CliOption.VERSION.val())
    	.argName(CliOption.VERSION.val()).required(false).hasArg(false).desc(lang.txt("OP_VERSION")).build();
        final Option debug = Option.builder(CliOption.DEBUG.val())
    	.argName(CliOption.DEBUG.val()).required(false).hasArg(false).desc(lang.txt("OP_DEBUG")).build();
        final Option restoreOnFail = Option.builder(CliOption.RESTORE_ON_FAIL.val())
    	.argName(CliOption.RESTORE_ON_FAIL.val()).required(false).hasArg(false).desc(lang.txt("OP_RESTORE")).build();
        final Option noconsole = Option.builder(CliOption.NO_CONSOLE.val())
    	.argName(CliOption.NO_CONSOLE.val()).required(false).hasArg(false).desc(lang.txt("OP_NOCONSOLE")).build();
        final Option console = Option.builder(CliOption.CONSOLE.val())
    	.argName(CliOption.CONSOLE.val()).required(false).hasArg(false).desc(lang.txt("OP_CONSOLE")).build();
        // Up to three values, all optional, so create_sample_file may appear bare or with one to
        // three values.
        final Option createSample = Option.builder(CliOption.CREATE_SAMPLE.val())
    	.argName(CliOption.CREATE_SAMPLE.val()).required(false).hasArg(true).numberOfArgs(3).optionalArg(true).desc(lang.txt("OP_CREATE_SAMPLE")).build();
        // Declared with two values that are not optional, unlike clear_recovery_data, which
        // declares the same count as optional.
        final Option systemRestore = Option.builder(CliOption.SYSTEM_RESTORE.val())
    	.argName(CliOption.SYSTEM_RESTORE.val()).required(false).hasArg(true).numberOfArgs(2).optionalArg(false).desc(lang.txt("OP_SYSTEM_RESTORE")).build();
        final Option clearRecoveryData = Option.builder(CliOption.CLEAR_RECOVERY_DATA.val())
        .argName(CliOption.CLEAR_RECOVERY_DATA.val()).required(false).hasArg(true).numberOfArgs(2).optionalArg(true).desc(lang.txt("OP_CLEAR_REC_DATA")).build();
        
        // version, help, error_code and create_sample_file form one OptionGroup, which commons-cli
        // treats as mutually exclusive within a single command line.
        final OptionGroup singleOptions = new OptionGroup().addOption(version).addOption(help).addOption(error_code).addOption(createSample);
        // console and noconsole are likewise exclusive of each other.
        final OptionGroup consoleGrp = new OptionGroup().addOption(console).addOption(noconsole);
        
        this.options.addOptionGroup(singleOptions);
        this.options.addOption(settings);
        this.options.addOption(config);
        this.options.addOption(configValues);
        this.options.addOption(preupgrade);
        this.options.addOption(clearRecoveryData);
        this.options.addOption(mode);
        this.options.addOptionGroup(consoleGrp);
        this.options.addOption(restoreOnFail);
        this.options.addOption(debug);
        this.options.addOption(zip);
        this.options.addOption(systemRestore);
        this.options.addOption(sid);
        this.options.addOption(zip_dest);
        this.options.addOption(error_code);
    }
    /**
     * getOptions method
     * @return the options
     */
    public final Options getOptions() {
        return this.options;
    }

    public final boolean isValid() {
        final CommandLineParser cmdLineParser = new StrictParser();
        try
        {
         // The third argument is stopAtNonOption=true, which in the CommandLineParser contract
         // stops parsing at an unrecognized token and keeps the rest as plain arguments instead of
         // failing.
         this.commandLine = cmdLineParser.parse(this.getOptions(),this.args,true);
         return true;
        }catch(ParseException parseException)  // checked exception
        {
            // The ParseException is consumed here; callers learn of the failure only from the
            // false return and this stored message.
            this.parseExceptionError = parseException.getMessage();
            return false;
        }
    }
    
    /**
     * Null unless isValid has returned true at least once.
     */
    public CommandLine getParsedCommandLineArgs() {
    	return this.commandLine;
    }
    
    /**
     * getParseExceptionError method
     * @return the message of the last parse error
     */
    public final String getParseExceptionError() {
        return this.parseExceptionError;
    }
}
