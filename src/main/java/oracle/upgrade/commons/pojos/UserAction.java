/*
 * Immutable record of a user-supplied script action, created only through three static factories
 * because the constructor is private. newUserAction gives a valid, defined action with a script,
 * its Type and a critical flag. newInvalidUserAction marks a rejected action with a null script
 * and type. newValidEmptyUserAction marks a valid action with nothing to run and sets the
 * undefined flag.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * Data structure for the user action
 */
public class UserAction implements Serializable {

    private static final long serialVersionUID = -350501449936528485L;

    public static enum Type {
        SQL,
        SHELL,
        CMD,
        BATCH,
        POWERSHELL;
    }

    private final String script;

    private final Type actionType;

    private final boolean valid;

    private final boolean undefined;

    private final boolean critical;

    private UserAction(final String script, final Type actionType, final boolean valid, final boolean critical, final boolean undefined) {
        this.script = script;
        this.actionType = actionType;
        this.valid = valid;
        this.critical = critical;
        this.undefined = undefined;
    }

    public static UserAction newInvalidUserAction() {

        return new UserAction(null, null, false, false, false);
    }

    public static UserAction newUserAction(final String script, final Type type, final boolean critical) {
        return new UserAction(script, type, true, critical, false);
    }

    public static UserAction newValidEmptyUserAction() {
        return new UserAction(null, null, true, false, true);
    }

    public String getScript() {
        return script;
    }

    public Type getActionType() {
        return actionType;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isCritical() {
        return critical;
    }

    public boolean isUndefined() {
        return undefined;
    }

    @Override
    public String toString() {
        // Prints the script, then Y if critical and N otherwise; actions built without a script
        // print "null N".
        return script + " " + (critical ? "Y" : "N");
    }
}
