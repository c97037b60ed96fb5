/*
 * Holds the error, cause and action texts of one failure. Each null argument becomes an empty
 * string, so the getters and toString never give null; toString joins the three with pipes, as
 * "E|C|A".
 */
package oracle.upgrade.commons.pojos;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class Error {
    private final String  error;
    private final String  cause;
    private final String  action;

    public Error(String error, String cause, String action) {
        this.error = error != null ? error : "";
        this.cause = cause != null ? cause : "";
        this.action = action != null ? action : "";
    }

    public String getError() {
        return error;
    }

    public String getCause() {
        return cause;
    }

    /**
     * Converts the text on every call; valueOf throws IllegalArgumentException when the
     * upper-cased text names no constant.
     */
    public AutoUpgException.Action getAction() {
        return AutoUpgException.Action.valueOf(action.toUpperCase());
    }

    public String toString() {
        return error+"|"+cause+"|"+action;
    }
}
