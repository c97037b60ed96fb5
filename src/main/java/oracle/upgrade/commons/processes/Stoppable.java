package oracle.upgrade.commons.processes;

/**
 * Method to be implemented by threads to stop them asynchronously.
 *
 */
public interface Stoppable {

  public void stopNow();
}
