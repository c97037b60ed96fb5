package oracle.upgrade.commons.errors;

/**
 * Exception to handle upgrade errors
 */
public class UpgException extends Exception {

    private static final long serialVersionUID = 8524956083205797818L;

    /**
     * Instantiates a new upgrade exception.
     *
     * @param msg the msg
     */
    public UpgException(String msg) {
        super("UpgException [" + msg + "]");
    }

    /**
     * Instantiates a new upgrade exception.
     *
     * @param msg   the msg
     * @param cause the cause
     */
    public UpgException(String msg, Throwable cause) {
        super("UpgException [" + msg + "]", cause);
    }

}
