/*
 * Lists database deployment types, each flagged for shared storage; only STANDALONE cannot have
 * it.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum DBType {

  STANDALONE(false),
  SINGLE(true),
  RAC(true),
  RACOneNode(true);

  private final boolean sharedStorage;

  DBType(boolean sharedStorage) {
    this.sharedStorage = sharedStorage;
  }

  public boolean canHaveSharedStorage() {
    return this.sharedStorage;
  }
}
