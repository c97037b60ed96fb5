package oracle.upgrade.autoupgrade.utils.errors;

import java.util.Optional;

import oracle.upgrade.commons.errors.ErrorManagement;

/**
 * All exceptions thrown from AutoUpgrade must extends this
 * class to process messages from resource bundles.
 *
 */
public class AutoUpgException extends Exception {

    private static final long serialVersionUID = 2631662481833012397L;

    /**
     * Action that AutoUpgrade executes to continue
     */
    public enum Action {
        ABORT, RERUN
    }

    private final ErrorManagement v1Error = initV1Error();

    /**
     * Build an AutoUpgException with a message
     *
     * @param msg Message
     */
    public AutoUpgException(final String msg) {
        this(msg, null);
    }

    /**
     * Build an AutoUpgException with a message and a cause
     *
     * @param msg Message
     * @param cause cause
     */
    public AutoUpgException(final String msg, final Throwable cause) {
        super("AutoUpgException [" + msg + "]", cause);
    }

    /**
     * Get the error name, to be shown in the terminal
     * @return a String with the error name
     */
    public String getError() {
        return v1Error.getErrorDetails().getError();
    }

    /**
     * Get the Autoupgrade cause, to be shown in the terminal
     *
     * @param useEnglish If TRUE the message is requested in English, otherwise in user language (ignored here)
     * @return a String with the cause
     */
    public String getAUCause(final boolean useEnglish) {
        return v1Error.getErrorDetails().getCause();
    }

    /**
     * Get the action
     * @return the {@link Action} to take if this exception happens
     */
    public Action getAction() {
        return v1Error.getErrorDetails().getAction();
    }

    /**
     * Create an V1 error ONLY if this instance is NOT an {@link AutoUpgExceptionV2}
     * @return an {@link ErrorManagement }
     */
    private ErrorManagement initV1Error() {
        if (this instanceof AutoUpgExceptionV2) {
            return null;
        }

        return new ErrorManagement(this, null, false);
    }

    /**
     * Get the V1 error
     * @return an {@link ErrorManagement } instance containing the V1 error, if any
     */
    public Optional<ErrorManagement> getV1Error() {
        return Optional.ofNullable(v1Error);
    }
}
