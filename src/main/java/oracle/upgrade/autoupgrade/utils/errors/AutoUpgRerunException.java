/*
 * Every subclass reports the RERUN action, and each constructor forwards cause, values and custom
 * message, leaving any of them null, to AutoUpgExceptionV2.
 */
package oracle.upgrade.autoupgrade.utils.errors;

/**
 * Base class for all AutoUpgrade Exception that need a re-run in order to continue.
 *
 */
public abstract class AutoUpgRerunException extends AutoUpgExceptionV2 {
    private static final long serialVersionUID = 9095390701395390853L;

    AutoUpgRerunException() {
        // The cast resolves the null argument to the Object[] overload rather than the String one.
        this((Object[]) null);
    }

    AutoUpgRerunException(final String customMsg) {
        this(null, null, customMsg);
    }

    AutoUpgRerunException(final Object[] values) {
        this(null, values, null);
    }

    AutoUpgRerunException(final Throwable cause) {
        this(cause, null, null);
    }

    AutoUpgRerunException(final Throwable cause, final Object[] values, final String customMsg) {
        super(cause, values, customMsg);
    }

    @Override
    public final Action getAction() {
        return Action.RERUN;
    }
}
