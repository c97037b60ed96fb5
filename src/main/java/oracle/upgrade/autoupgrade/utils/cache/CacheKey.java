/*
 * Enumerates cache keys; POSTFIXUPS is the only constant defined.
 */
package oracle.upgrade.autoupgrade.utils.cache;

public enum CacheKey {

  POSTFIXUPS,
  ;

}
