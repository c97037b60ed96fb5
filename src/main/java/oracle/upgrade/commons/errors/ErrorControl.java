package oracle.upgrade.commons.errors;

import java.util.Optional;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class ErrorControl {
    private ErrorControl() {
    }

    /**
     * Getting instance of the language
     */
    private static final Language lang = Language.getInstance();

    /**
     * Returns the original ErrorManagement in charge of parsing the exception
     * @param e {@link Exception}
     * @return {@link ErrorManagement}
     */
    public static ErrorManagement getErrorManagement(Exception e, UpgLogger logger) {
        return Stream.of(e)
                .filter(exc -> exc instanceof AutoUpgException)
                .map(exc -> ((AutoUpgException) exc).getV1Error())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findAny()
                .orElse(new ErrorManagement(e, logger, true));

    }

    /**
     * Prints error already parsed by ErrorManagement
     * @param e {@link AutoUpgException}
     */
    public static void printError(AutoUpgException e) {
        StdUtil.errPrintln(lang.txt("ERROR_SUMMARY", e.getAUCause(false)));
    }

}
