/*
 * Names three options, FULL, IGNORE_READ_ONLY and SKIP, with no data attached.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum NetworkFileOption {

  FULL,
  IGNORE_READ_ONLY,
  SKIP
}
