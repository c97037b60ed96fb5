/*
 * Every subclass reports the ABORT action, and each constructor passes its cause, placeholder
 * values and custom message to the three-argument AutoUpgExceptionV2 constructor, which builds the
 * error name and resource key from the subclass name.
 */
package oracle.upgrade.autoupgrade.utils.errors;

/**
 * Base class for all AutoUpgrade Exception that need a user action in order to continue.
 *
 */
public abstract class AutoUpgAbortException extends AutoUpgExceptionV2 {

    private static final long serialVersionUID = 6266468335179028935L;

    AutoUpgAbortException() {
        // The cast to Object[] makes null pick the values overload instead of the String one,
        // which would be ambiguous.
        this((Object[]) null);
    }

    AutoUpgAbortException(final String customMsg) {
        this(null, null, customMsg);
    }

    AutoUpgAbortException(final Object[] values) {
        this(null, values, null);
    }

    AutoUpgAbortException(final Throwable cause) {
        this(cause, null, null);
    }

    AutoUpgAbortException(final Throwable cause, final Object[] values, final String customMsg) {
        super(cause, values, customMsg);
    }

    @Override
    public final AutoUpgException.Action getAction() {
        return AutoUpgException.Action.ABORT;
    }
}
