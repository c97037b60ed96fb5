/*
 * Contract for orchestrators that run their file-processing stages in one call.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

public interface Orchestrable {
    public void processFile();
}
