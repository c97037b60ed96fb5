/*
 * Exposes the exceptions gathered during a step; the implementations here key them by instance
 * name.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts;

import java.util.Map;

public interface Reportable {
    Map<String, Exception> exceptions();
}
