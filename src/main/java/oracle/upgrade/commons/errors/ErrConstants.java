package oracle.upgrade.commons.errors;

import java.util.regex.Pattern;

public enum ErrConstants {
    /**
     * List of regular expression strings that represent:
     * SP2 of SQLPlus, LRM and PL/SQL errors
     */
    SQL_ERRORS("^PLS-", "^\\.?ORA-", "^SP2-", "^LRM-", "^SQL>\\s+PLS-", "^SQL>\\s+\\.?ORA-",
            "^SQL>\\s+SP2-", "^SQL>\\s+LRM-", "^CATCTL FATAL ERROR",
            "^Warning:", "^AutoUpgException", "^Error:"),
    /**
     * List of SQL error codes we do ignore
     * if script execution returns errors matching any of these the execution must be considered as successful.
     */
    IGNORE_ERRORS("^\\.?ORA-32004", "^\\.?ORA-32006", "Warning: PDB altered with errors.", "^\\.?ORA-20001:.*WWV_FLOW.*"),
    /**
     * SQL*Plus fatal error codes that must abort the execution.
     */
    STOP_ERRORS("^\\.?ORA-01034", "^\\.?ORA-03113", "^\\.?ORA-03114", "^\\.?ORA-03135", "^\\.?ORA-12547", "^SP2-0157", "^SP2-0751", "^SP2-0640", "^\\.?ORA-01109", "^\\.?ORA-01012", "^\\.?ORA-01652"),
    /**
     * Ora-7445 and ora-600 are fatal errors that must abort the scripts.
     */
    FATAL_ERRORS("^\\.?ORA-00600", "^\\.?ORA-07445"),
    /**
     * List of possible warning text coming from SQL*Plus commands output.
     */
    WARNINGS("^AUTOUPGRADE_INVALID_OBJECT_FOUND");

    private final String val;
    private final Pattern regex;

    /**
     * Joins the given codes into a single alternation pattern
     *
     * @param code the regular expressions to combine
     */
    ErrConstants(String... code) {
        this.val = String.join("|", code);
        this.regex = Pattern.compile(val);
    }

    public String getVal() {
        return val;
    }

    public Pattern getRegex() {
        return regex;
    }

}
