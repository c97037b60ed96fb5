package oracle.upgrade.autoupgrade.utils.rollback.factory;

public interface Executable {

  /**
   * Execute a specific action restore in the remote/local host
   */
  void execute();
}
