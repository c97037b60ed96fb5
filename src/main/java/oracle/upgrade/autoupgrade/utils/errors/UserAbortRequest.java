/*
 * Unchecked exception signalling a user abort request; it extends RuntimeException directly rather
 * than AutoUpgAbortException.
 */
package oracle.upgrade.autoupgrade.utils.errors;

public class UserAbortRequest extends RuntimeException {
    private static final long serialVersionUID = 1388741354047112141L;

    public UserAbortRequest(String message) {
        super(message);
    }
    
    /**
     * Leaves the message null.
     */
    public UserAbortRequest() {
    }

}
