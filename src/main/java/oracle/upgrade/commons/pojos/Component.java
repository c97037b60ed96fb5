/*
 * Immutable record of one component row, built only through two factories that choose the
 * component type. newFullInstance takes every column and marks the component METADATA when its
 * version is null and ORACLE_MAINTAINED otherwise. newAppInstance leaves the name and script file
 * null, sets all eight size fields to 0 and marks it APP. Identity is the cid alone, since equals
 * and hashCode ignore every other field.
 */
package oracle.upgrade.commons.pojos;

import java.util.Objects;

/**
 * POJO to hold registry$ information
 */
public class Component {
    public enum CompId {
        APEX, JAVAVM, MISC, OLS, XDB;
        /**
         * Returns the constant's own name, so XDB gives "XDB".
         */
        public String getCompId() {
            return this.name();
        }
    }

    public enum CompType {APP, METADATA, ORACLE_MAINTAINED}

    private final String cid;
    private final String cname;
    private final String version;
    private final String status;
    private final long numSchema;
    private final String schema;
    private final String def_ts;
    private final String script_file;
    private final boolean processed;
    private final boolean install;
    /**
     * App instances carry 0 in this and the other seven size fields.
     */
    private final long sys_kbytes;
    private final long sysaux_kbytes;
    private final long def_ts_kbytes;
    private final long ins_sys_kbytes;
    private final long ins_def_kbytes;
    private final long archivelog_kbytes;
    private final long flashbacklog_kbytes;
    private final long pdb_archivelog_kb;
    private final String namespace;
    private final String prev_version;
    private final String orig_version;
    /**
     * Never passed in by callers; each factory decides it.
     */
    private final CompType compType;

    /**
     * Private so that compType is always decided by one of the two factories.
     */
    private Component (String cid, String cname, String version, String status, long numSchema, String schema, String def_ts,
                      String script_file, boolean processed, boolean install,
                       long sys_kbytes, long sysaux_kbytes, long def_ts_kbytes, long ins_sys_kbytes, long ins_def_kbytes, long archivelog_kbytes, long flashbacklog_kbytes, long pdb_archivelog_kb,
                       String namespace, String prev_version, String orig_version, CompType compType) {
        this.cid = cid;
        this.cname = cname;
        this.version = version;
        this.status = status;
        this.numSchema = numSchema;
        this.schema = schema;
        this.def_ts = def_ts;
        this.script_file = script_file;
        this.processed = processed;
        this.install = install;
        this.sys_kbytes = sys_kbytes;
        this.sysaux_kbytes = sysaux_kbytes;
        this.def_ts_kbytes = def_ts_kbytes;
        this.ins_sys_kbytes = ins_sys_kbytes;
        this.ins_def_kbytes = ins_def_kbytes;
        this.archivelog_kbytes = archivelog_kbytes;
        this.flashbacklog_kbytes = flashbacklog_kbytes;
        this.pdb_archivelog_kb = pdb_archivelog_kb;

        this.namespace = namespace;
        this.prev_version = prev_version;
        this.orig_version = orig_version;
        this.compType = compType;
    }

    public static Component newFullInstance(String cid, String cname, String version, String status, long numSchema, String schema, String def_ts, String script_file, boolean processed, boolean install,
                                            long sys_kbytes, long sysaux_kbytes, long def_ts_kbytes, long ins_sys_kbytes, long ins_def_kbytes, long archivelog_kbytes, long flashbacklog_kbytes, long pdb_archivelog_kb,
                                            String namespace, String prev_version, String orig_version) {
        // Only the version decides the type: any non-null version gives ORACLE_MAINTAINED and a
        // null version gives METADATA, whatever the other fields hold.
        return new Component(cid, cname, version, status, numSchema, schema, def_ts, script_file, processed, install,
                sys_kbytes, sysaux_kbytes, def_ts_kbytes, ins_sys_kbytes, ins_def_kbytes, archivelog_kbytes, flashbacklog_kbytes, pdb_archivelog_kb,
                namespace, prev_version, orig_version, ((version == null)?CompType.METADATA:CompType.ORACLE_MAINTAINED));
    }

    public static Component newAppInstance(String cid, String version, String status, long numSchema, String schema, String def_ts,  boolean processed, boolean install,
                                           String namespace, String prev_version, String orig_version) {
        // App instances pass null for cname and script_file, so toString prints the cid followed
        // by the text null.
        return new Component(cid, null, version, status, numSchema, schema, def_ts, null, processed, install,
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                namespace, prev_version, orig_version, CompType.APP);
    }

    public String getCname() {
        return cname;
    }

    public String getScript_file() {
        return script_file;
    }

    public long getSys_kbytes() {
        return sys_kbytes;
    }

    public long getSysaux_kbytes() {
        return sysaux_kbytes;
    }

    public long getDef_ts_kbytes() {
        return def_ts_kbytes;
    }

    public long getIns_sys_kbytes() {
        return ins_sys_kbytes;
    }

    public long getIns_def_kbytes() {
        return ins_def_kbytes;
    }

    public long getArchivelog_kbytes() {
        return archivelog_kbytes;
    }

    public long getFlashbacklog_kbytes() {
        return flashbacklog_kbytes;
    }

    public long getPDB_archivelog_kb() {
        return pdb_archivelog_kb;
    }

    public String getCid() {
        return cid;
    }

    public String getVersion() {
        return version;
    }

    public String getStatus() {
        return status;
    }

    public String getSchema() {
        return schema;
    }

    public String getDef_ts() {
        return def_ts;
    }

    public boolean isProcessed() {
        return processed;
    }

    public boolean isInstall() {
        return install;
    }

    public long getNumSchema() {
        return numSchema;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPrev_version() {
        return prev_version;
    }

    public String getOrig_version() {
        return orig_version;
    }

    public CompType getCompType() {
        return compType;
    }

    @Override
    public String toString() {
        // String concatenation prints a null cname as "null", which is what app instances show
        // here.
        return cid + " " + cname;
    }

    @Override
    public boolean equals(Object another) {
        if ( !(another instanceof Component))
            return false;

        Component aComp = (Component) another;

        // Compares only cid; a null or non-Component argument gives false because instanceof is
        // false for both.
        return getCid().equals(aComp.getCid());
    }

    @Override
    public int hashCode() {
        // Uses only cid, matching equals, so components with the same cid collide as set or map
        // keys; Objects.hashCode gives 0 for a null cid.
        return Objects.hashCode(getCid());
    }

}
