package oracle.upgrade.commons.errors;

import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgExceptionV2;
import oracle.upgrade.autoupgrade.utils.errors.UPG1699;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Error;
import oracle.upgrade.commons.pojos.Job;

public class ErrorManagement {
    /**
     * Getting instance of the language
     */
    private final Language lang = Language.getInstance();
    /**
     * "Java" Exception launched by the program with code and the message
     */
    private final Exception exc;

    /**
     * Logging object
     */
    private final UpgLogger logger;
    /**
     * Custom message to be displayed.
     */
    private String msgError;
    /**
     * Contains all the parsed error pojo with the necessary error information (error, action, cause)
     */
    private final ErrorParser errorParser;
    /**
     * String value for new lines in cross-platform format
     */
    private static final String NEW_LINE = System.lineSeparator();

    /**
     * Converts the object Exception into an AutoUpg Error
     *
     * @param e         java exception being launched by the code
     * @param noParse   true - if an AutoUpgException should be used directly instead of parsing its message.
     * @param logger object
     */
    public ErrorManagement(Exception e, UpgLogger logger, boolean noParse) {
        exc = e;
        this.logger = logger != null ?
                logger : Utilities.getNoLoggingLogger();
        this.msgError = e instanceof AutoUpgExceptionV2 ? ((AutoUpgExceptionV2) e).getCustomMsg() :
                lang.entxt("EXCEPTION_ERROR");

        errorParser = noParse && e instanceof AutoUpgException ? new ErrorParser((AutoUpgException)e)
                : generateErrorParser();

    }

    /**
     * Returns error details
     *
     * @return AutoUpg Error pojo with error details
     */
    public Error getErrorDetails() {
        return errorParser.getErrorPojo();
    }


    /**
     * Returns an explicit message with error details
     *
     * @param job the {@link Job} object
     * @param logLocation the log location
     * @return The error summary to write into the log
     */
    public String getMessage(Job job, String logLocation) {
        String cause = getErrorDetails().getCause();
        String errorCode = getErrorDetails().getError();
        String logUSer = job != null ? "autoupgrade_" + job.getLogExtension() + "_user.log" : "";
        String msg = NEW_LINE +
                lang.txt("EM_ERROR", errorCode) + NEW_LINE +
                msgError + NEW_LINE +
                lang.txt("EM_CAUSE", cause) + NEW_LINE +
                lang.txt("EM_SEE_LOG_FILE", Paths.get(logLocation, logUSer));
        return msg;
    }

    /**
     * Generates an instance of ErrorParser
     *
     * @return {@link ErrorParser}
     */
    private ErrorParser generateErrorParser() {
        String msg = exc.getMessage() == null ? "" : exc.getMessage();
        // Captures the V1 codes (UPG-) or the [CON-] errors, optionally followed by "#" and a custom message
        Pattern pattern = Pattern.compile("\\[*.*(CON-\\d+.*|UPG-\\d+.*)]*");
        Matcher matcher = pattern.matcher(msg);
        if (matcher.find()) {
            if(matcher.group(1).contains("#")) {
                String[] errorMsg = matcher.group(1).split("#", -1);
                String error = errorMsg[0];
                msgError = errorMsg[1].replaceFirst("]", "");
                return new ErrorParser(error, logger);
            }
            String error = matcher.group(1).replaceFirst("]", "");
            return new ErrorParser(error, logger);
        }
        return new ErrorParser(new UPG1699());
    }

    @Override
    public String toString() {
        return "ErrorManagement{" +
                "msgError='" + msgError + '\'' +
                ", errorParser=" + errorParser +
                '}';
    }
}
