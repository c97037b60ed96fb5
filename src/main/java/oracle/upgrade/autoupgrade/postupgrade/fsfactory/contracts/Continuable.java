/*
 * Runs one step and returns a boolean; the implementations here return false only on failure.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.contracts;

public interface Continuable {
    boolean continueExecution();
}
