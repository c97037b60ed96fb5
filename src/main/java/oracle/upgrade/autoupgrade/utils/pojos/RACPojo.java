/*
 * Holds clustering details for one database (node instances, spfile and password file locations,
 * resource flags, storage paths), set once through the nested builder and read back through
 * getters. Callers chain builder setters and then call build, which copies each builder field into
 * a final field, so a built object never changes its field references. The Optional getters turn
 * absent values into empty ones: pwFile, mountPointPaths and diskGroups when they are null, and
 * oracleUnqName and tnsRAC when they hold the text "N/A". getLocalNode picks the node that matches
 * the configured SID.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Immutable POJO
 */
public class RACPojo implements Serializable {
    private static final long serialVersionUID = 8055775739162030103L;
    /**
     * Every node of the database. For a resource that clusterware does not manage, toString prints
     * only the first entry, so it relies on at least one node being present.
     */
    private final List<Instance> nodes;
    private final String pwFile;
    private final String spfile;
    // (ASM) Oracle unique name to be set in the source with resource
    private final String oracleUnqName;
    private final String tnsRAC;
    private final boolean isClusterwareResource;
    private final DBType dbType;
    private final String spfileDetails;
    private final String mountPointPaths;
    private final String diskGroups;
    private final boolean instancesRunning;


    private RACPojo(RACPojoBuilder builder) {
        this.nodes = builder.nodes;
        this.pwFile = builder.pwFile;
        this.spfile = builder.spfile;
        this.oracleUnqName = builder.oracleUnqName;
        this.tnsRAC = builder.tnsRAC;
        this.isClusterwareResource = builder.isClusterwareResource;
        this.dbType = builder.dbType;
        this.spfileDetails = builder.spfileDetails;
        this.mountPointPaths = builder.mountPointPaths;
        this.diskGroups = builder.diskGroups;
        this.instancesRunning = builder.instancesRunning;
    }


    public String getSpfile() {
        return spfile;
    }

    public List<Instance> getNodes() {
        return nodes;
    }

    /**
     * Asks each instance whether it is local for the job's SID and returns whichever match the
     * stream finds. With no match it throws IllegalArgumentException rather than returning null.
     */
    public Instance getLocalNode(UpgradeConfig upgcfg) {
        //Make sure we call it by local SID and not oracle_sid
        return getNodes().stream().filter(i -> i.isLocalNode(upgcfg.getSID())).findAny().orElseThrow(IllegalArgumentException::new);
    }

    public Optional<String> getPwFile() {
        return Optional.ofNullable(pwFile);
    }

    /**
     * "N/A" marks an unset name, so it becomes an empty Optional; any other value, such as "DB1",
     * comes back wrapped.
     */
    public Optional<String> getOracleUnqName() {
        if (oracleUnqName.equals("N/A"))
            return Optional.empty();
        else
            return Optional.of(oracleUnqName);
    }

    /**
     * Follows the same "N/A" rule. Because the builder starts tnsRAC at "N/A", a builder that
     * never calls tnsRAC yields an empty Optional here.
     */
    public Optional<String> getTnsRac() {
        if (tnsRAC.equals("N/A"))
            return Optional.empty();
        else
            return Optional.of(tnsRAC);
    }

    public boolean isClusterwareResource() {
        return isClusterwareResource;
    }


    public DBType getDbType() {
        return dbType;
    }

    public String getSpfileDetails() {
        return spfileDetails;
    }


    public boolean getAllInstancesRunning() {
        return instancesRunning;
    }


    @Override
    public String toString() {
        // Clusterware resources print every detail field; other databases print only the flag and
        // the first node.
        if (isClusterwareResource)
            return "SPFILE [" + spfile + "] Password file [" + pwFile + "] nodes [" + String.join(",", nodes.toString()) +
                    "] DB Type [" + dbType + "] spfileDetails [" + spfileDetails + "] mountPointPaths [" + mountPointPaths +
                    "] diskGroups [" + diskGroups + "] tnsAdmin [" + tnsRAC + "] oracleUnqName [" + oracleUnqName + "]";
        else
            return "Is clusterware managed resource [false] node [" + nodes.get(0).toString() + "]";
    }


    public Optional<String> getMountPointPaths() {
        return Optional.ofNullable(mountPointPaths);
    }

    public Optional<String> getDiskGroups() {
        return Optional.ofNullable(diskGroups);
    }

    /**
     * Builder for constructing a RACPojo
     */
    public static class RACPojoBuilder {
        private List<Instance> nodes;
        private String spfileDetails;
        private String pwFile;
        private String spfile;
        private String oracleUnqName;
        /**
         * Starts as the "N/A" marker so that getTnsRac reports empty unless a value is set.
         */
        private String tnsRAC = "N/A";
        private boolean isClusterwareResource;
        private DBType dbType;
        private String mountPointPaths;
        private String diskGroups;
        private boolean instancesRunning;

        public RACPojoBuilder() {

        }

        public RACPojoBuilder nodes(List<Instance> nodes) {
            this.nodes = nodes;
            return this;
        }

        public RACPojoBuilder pwFile(String pwFile) {

            this.pwFile = pwFile;
            return this;
        }

        public RACPojoBuilder spfile(String spfile) {
            this.spfile = spfile;
            return this;
        }

        public RACPojoBuilder oracleUnqName(String oracleUnqName) {
            this.oracleUnqName = oracleUnqName;
            return this;
        }


        public RACPojoBuilder tnsRAC(String tnsRAC) {
            this.tnsRAC = tnsRAC;
            return this;
        }


        public RACPojoBuilder isClusterwareResource(boolean isClusterwareResource) {
            this.isClusterwareResource = isClusterwareResource;
            return this;
        }

        public RACPojoBuilder dbType(DBType dbType) {
            this.dbType = dbType;
            return this;
        }

        public RACPojoBuilder mountPointPaths(String mountPointPaths) {
            this.mountPointPaths = mountPointPaths;
            return this;
        }

        public RACPojoBuilder diskGroups(String diskGroups) {
            this.diskGroups = diskGroups;
            return this;
        }


        public RACPojoBuilder spfileDetails(String spfileDetails) {
            this.spfileDetails = spfileDetails;
            return this;
        }

        /**
         * Sets the flag that getAllInstancesRunning reads back; it stays false when this is never
         * called.
         */
        public RACPojoBuilder instancesRunnng(boolean instancesRunning) {
            this.instancesRunning = instancesRunning;
            return this;
        }

        /**
         * Reads the builder's current fields, so one builder can produce several objects, each
         * reflecting the values set before its build call.
         */
        public RACPojo build() {
            return new RACPojo(this);
        }
    }
}
