/*
 * Maps each tunable system parameter constant to the camel-case key string that names it, returned
 * by val(). The key does not always follow the constant's name; for example,
 * SYSTEM_CHECKS_ABORT_TIMER carries "systemChecksAbort_timer" with an underscore, so callers must
 * use val() rather than deriving the key from the name.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum SysParameter {
    DB_UPGRADE_FATAL_ERRORS("dbUpgradeFatalErrors"),
    SYSTEM_CHECKS_ORACLE_HOME_REQ_SPACE("systemChecksOracleHomeReqSpace"),
    HEARTBEAT_HEARTBEAT_SLEEP("heartbeatHeartbeatSleep"),
    HEARTBEAT_HEARTBEAT_RETRIES("heartbeatHeartbeatRetries"),
    SYSTEM_CHECKS_ABORT_TIMER("systemChecksAbort_timer"),
    SYSTEM_CHECKS_MIN_CPU_IDLE_PCT("systemChecksMinCpuIdlePct"),
    SYSTEM_CHECKS_MIN_FREE_MEM_PCT("systemChecksMinFreeMemPct"),
    SYSTEM_CHECKS_MIN_FREE_SWAP_PCT("systemChecksMinFreeSwapPct"),
    DB_PRE_CHECK_ABORT_TIMER("dbPreCheckAbortTimer"),
    DB_UPGRADE_DURATION_TIMER("dbUpgradeDurationTimer"),
    DB_UPGRADE_WAKEUP_TIMER("dbUpgradeWakeupTimer"),
    DB_UPGRADE_ABORT_TIMER("dbUpgradeAbortTimer"),
    DB_POST_UPGRADE_ABORT_TIMER("dbPostUpgradeAbortTimer"),
    DB_RESTORE_ABORT_TIMER("dbRestoreAbortTimer"),
    DB_GRP_ABORT_TIMER("dbGrpAbortTimer"),
    SKIP_PREFIXUPS_DAY_LIMIT("skipPrefixupsDayLimit");

    private final String val;

     SysParameter(String val) {
        this.val = val;
    }

    public String val() {
        return this.val;
    }
}
