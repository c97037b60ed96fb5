package oracle.upgrade.autoupgrade.utils.rollback;

public enum RollBackList {

    SPFILE_BACK_UP,
    PASSWORD_FILE_COPIED,
    WALLET_EWALLET,
    WALLET_CWALLET,
    CTX_FILE,
    ORANFSTAB,
    LDAP,
    SQLNET,
    LISTENER,
    RAC_META_UPGRADE,
    RAC_STOPPED_SOURCE,
    RAC_IN_TARGET,
    RAC_CREATED_SPFILE_IN_TARGET,
    BEFORE_ACTION_CALLED,
    AFTER_ACTION_CALLED,
    TNSNAMES,
    FILE_DELTA,
    REMOVE_FILE,
    UNDEFINED;

    /**
     * Auxiliary METHOD, created names using instance and a unique identifier
     *
     * @param instanceName instance name
     * @param uniqueID     a unique identifier
     * @return a name
     */
    public String createPrefix(final String instanceName, final String uniqueID) {
        return this.name() + "_" + instanceName + "_" + uniqueID;
    }

    /**
     * Auxiliary METHOD, created names using instance and a unique identifier
     *
     * @param instanceName instance name
     * @param suffix       a suffix
     * @return a name
     */
    public String createPrefix(final String instanceName, final String... suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.name()).append("_")
                .append(instanceName).append("_");
        for (String part : suffix) {
            sb.append(part).append("_");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Auxiliary METHOD, created names using instance and a unique identifier
     *
     * @param instanceName instance name
     * @return a name
     */
    public String createPrefix(final String instanceName) {
        return this.name() + "_" + instanceName;
    }
}
