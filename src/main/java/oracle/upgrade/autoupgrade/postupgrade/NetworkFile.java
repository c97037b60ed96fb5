/*
 * Network configuration names; each constant maps to a fixed name string returned by val().
 */
package oracle.upgrade.autoupgrade.postupgrade;

public enum NetworkFile {

    CONTEXT_FILES("context_files"),
    ORANFSTAB("oranfstab"),
    LDAP("ldap.ora"),
    TNSNAMES("tnsnames.ora"),
    SQLNET("sqlnet.ora"),
    LISTENER("listener.ora");

    private final String val;

    NetworkFile(String val) {
        this.val = val;
    }

    public String val() {
        return val;
    }

}
