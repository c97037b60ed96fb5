package oracle.upgrade.commons.errors;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1601;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Error;

/**
 * The class produces an auxiliary object to cast the exception message
 * trying to parse it and store all the information into a better structured pojo
 */
class ErrorParser {

    /**
     * It's used the direct Language instance than the Exception's one
     */
    private final Language lang = Language.getInstance();

    /** Loading the information of the properties directly from the file. */
    private final Properties errorProps = new Properties();

    /** static file property of the error management. */
    private static final String errorPropertyFile = "common/error_mgtm/errors_en.properties";

    /**
     * Exception caught message - Converted to String
     */
    private final String errorMsg;

    /**
     * Default input/output autoupgrade exception (UPG-1601)
     */
    private final AutoUpgException ioExceptionErr = new UPG1601();

    /**
     * Object representing the container for the parsed error details
     */
    private final Error errorPojo;

    /**
     * Error key to be matched with the one contained in the messages placed at the resource file.
     */
    private final String key;

    /**
     * Basic constructor of the error parser
     * @param errorMsg error as String (i.e UPG-1111) to look up in the error property file.
     * @param logger {@link UpgLogger}
     */
    ErrorParser(String errorMsg, UpgLogger logger) {
        this.errorMsg = errorMsg;
        this.key = getErrorKey(logger);
        this.errorPojo = initErrorPojo();
    }

    /**
     * Secondary constructor to directly use the AutopgExceptions in their parsed in v2 form
     * @param auException {@link AutoUpgException}
     */
    ErrorParser(AutoUpgException auException) {
        this.errorMsg = auException.getMessage();
        this.key = null;
        this.errorPojo = new Error(
                auException.getError(),
                auException.getAUCause(false),
                auException.getAction().name()
                );
    }

    /**
     * Returns the key of the error to trace it on the property file.
     * @param logger {@link UpgLogger}
     * @return the error key, or "N/A" if not found or the file can't be read
     */
    private String getErrorKey(UpgLogger logger) {
        String key = "N/A";
        logger.info("START");
        ResourceFinder resourceFinder = new ResourceFinder(errorPropertyFile);
        try (InputStream inputStream = resourceFinder.getResourceAsStream()) {
            key = getKey(inputStream);
            return key;
        } catch (Exception e) {
            logger.warn(lang.entxt("EXCEPTION_ERROR"), e);
           return key;
        } finally {
            logger.info("END");
        }
    }

    /**
     * Returns the first part of the key (i.e UPG-1009.ERROR-> UPG-1009)
     * in the property file.
     * @param inputStream {@link InputStream}
     * @return {@link String} key refering to the error.
     * @throws IOException if the properties can't be loaded
     */
    private String getKey(InputStream inputStream) throws IOException {
        String key = "N/A";
        errorProps.load(inputStream);
        for (Map.Entry<Object,Object> entry : errorProps.entrySet()) {
            if (entry.getValue().equals(errorMsg)) {
                return ((String)entry.getKey()).split("\\.")[0];
            }
        }
        return key;
    }

    /**
     * Returns the error container object.
     * @return {@link Error}
     */
    Error getErrorPojo() {
        return errorPojo;
    }

    /**
     * Generates the error object
     * @return {@link Error}
     */
    private Error initErrorPojo() {
        if (key.equals("N/A")) {
            return new Error(
                    ioExceptionErr.getError(),
                    ioExceptionErr.getAUCause(false),
                    ioExceptionErr.getAction().name()
            );
        }
        String errorErr = errorProps.getProperty(key + ".ERROR");
        String errorCse = lang.txt(key + ".CAUSE");
        String errorActn = errorProps.getProperty(key + ".ACTION");

        return new Error(
                errorErr != null ? errorErr : "N/A",
                errorCse != null ? errorCse : "N/A",
                errorActn != null ? errorActn : AutoUpgException.Action.ABORT.name()
        );
    }

    @Override
    public String toString() {
        return "ErrorParser{" +
                "errorMsg='" + errorMsg + '\'' +
                ", errorPojo=" + errorPojo +
                ", key='" + key + '\'' +
                '}';
    }
}
