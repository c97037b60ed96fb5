/*
 * Unchecked exception with no message or fields, thrown without any throws declaration.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import java.io.Serializable;

public class BootStopRequest extends RuntimeException implements Serializable {
    private static final long serialVersionUID = 3324262982230287787L;
}
