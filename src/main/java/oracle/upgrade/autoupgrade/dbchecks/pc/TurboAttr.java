/*
 * Key that ProactiveExecutor.turboMode adds to the job context, with an empty value.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

public enum TurboAttr {
    TurboKey
}
