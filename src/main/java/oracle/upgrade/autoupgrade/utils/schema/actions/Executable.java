package oracle.upgrade.autoupgrade.utils.schema.actions;

/**
 * It represents an action (-action, -revert_action)
 */
interface Executable {

  /**
   * Execute an action, be it before -> (action || revert_action) || after -> (action || revert_action).
   */
  void execute() throws IllegalStateException;
}
