/*
 * Serializable, mostly immutable description of one container, built from string columns. The
 * private constructor turns conId, dbid and the application root id into numbers and stores the
 * text N/A for the root id as -1; getApplicationRootConID and getGuid turn N/A back into empty
 * Optionals. The role flags feed isNotAnApplicationPDB and isApplicationRootNotClone, and
 * getUpgradeLevel combines them to pick ONE, TWO or FOUR. Only pluggedIn can change after
 * construction.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.Optional;

import oracle.upgrade.autoupgrade.dbupgrade.UpgradeLevel;

/**
 * POJO to store PDB information
 */
public class Container implements Serializable {
    private static final long serialVersionUID = 78876880234138278L;
    private final int conId;
    private final long dbid;
    private final String guid;
    private final String name;
    private final boolean isApplicationRoot;
    private final boolean isApplicationPDB;
    private final boolean isApplicationSeed;
    private final int applicationRootConID;
    private final boolean isApplicationRootClone;
    private final boolean isProxyPdb;

    private boolean pluggedIn = false;

    // "N/A" as application root con id is stored as -1
    private Container(String conId, String dbid, String guid, String name, boolean isApplicationRoot, boolean isApplicationPDB, boolean isApplicationSeed, String applicationRootConID, boolean isApplicationRootClone, boolean isProxyPdb) {
        // parseInt and parseLong throw NumberFormatException for non-numeric text, so conId and
        // dbid must be numeric; only the root id accepts N/A, and guid stays as text.
        this.conId = Integer.parseInt(conId);
        this.dbid =  Long.parseLong(dbid);
        this.guid = guid;
        this.name = name;
        this.isApplicationRoot = isApplicationRoot;
        this.isApplicationPDB = isApplicationPDB;
        this.isApplicationSeed = isApplicationSeed;
        this.applicationRootConID = applicationRootConID.equals("N/A") ? -1:Integer.parseInt(applicationRootConID);
        this.isApplicationRootClone = isApplicationRootClone;
        this.isProxyPdb = isProxyPdb;
    }

    public static Container newContainer(String conId, String dbid, String guid, String name, boolean isApplicationRoot, boolean isApplicationPDB, boolean isApplicationSeed, String applicationRootConID, boolean isApplicationRootClone, boolean isProxyPdb) {
        return new Container(conId, dbid, guid, name, isApplicationRoot, isApplicationPDB, isApplicationSeed, applicationRootConID, isApplicationRootClone, isProxyPdb);
    }

    public static Container newNonCDBInstance(String name, String dbid, String guid) {
        // A non-CDB gets conId 0, no application roles and no root id.
        return new Container("0", dbid, guid, name, false, false, false, "N/A", false, false);
    }

    public String getName() {
        return name;
    }

    public boolean isApplicationRoot() {
        return isApplicationRoot;
    }

    public boolean isApplicationRootNotClone() {
        // True only for a root that is not flagged as a clone and has no parent root id.
        return isApplicationRoot && !isApplicationRootClone && applicationRootConID == -1 ;
    }

    public boolean isApplicationPDB() {
        return isApplicationPDB;
    }

    public boolean isApplicationSeed() {
        return isApplicationSeed;
    }

    public boolean isNotAnApplicationPDB() {
        // True when none of the four application flags is set; the proxy flag plays no part.
        return !(isApplicationRoot || isApplicationRootClone || isApplicationPDB || isApplicationSeed);
    }

    public Optional<Integer> getApplicationRootConID() {
        return applicationRootConID == -1 ? Optional.empty():Optional.of(applicationRootConID);
    }

    public boolean isApplicationRootClone() {
        return isApplicationRootClone;
    }

    public int getConId() {
        return conId;
    }

    public long getDbid() {
        return dbid;
    }

    public Optional<String> getGuid() {
        // guid is compared with N/A without a null check, so it must not be null here.
        return guid.equals("N/A") ? Optional.empty():Optional.of(guid);
    }

    public boolean isPluggedIn() {
        return pluggedIn;
    }

    public boolean isProxyPdb() {
        return isProxyPdb;
    }

    public void setPluggedIn(boolean pluggedIn) {
        this.pluggedIn = pluggedIn;
    }

    public Optional<Container> getRootContainer(UpgradeConfig upgcfg){
        // Looks in upgcfg's PDB list for the container whose conId equals this one's root id; when
        // the root id is -1, nothing matches unless a listed container has conId -1.
        return upgcfg.getPdbList().stream().filter(c->c.getConId()==applicationRootConID)
                .findAny();
    }

    /*
    Upgrade levels:
        - ONE. Non-application PDBs or application roots that are not clones.
        - TWO. Application root clones.
        - FOUR. Application PDBs.
     */
    public UpgradeLevel getUpgradeLevel() {
        // A plain PDB with every flag false is ONE, a clone root is TWO and an application PDB is
        // FOUR.
        if(isNotAnApplicationPDB() || isApplicationRootNotClone())
            return UpgradeLevel.ONE;

        if (isApplicationRootClone())
            return UpgradeLevel.TWO;

        if (isApplicationPDB())
            return UpgradeLevel.FOUR;

        // Reached when the flags match none of the cases, such as a container flagged only as an
        // application seed, or a root that has a parent root id but is not flagged as a clone.
        throw new IllegalStateException();
    }

    @Override
    public String toString(){
        return new StringBuilder().append("Container {").append("name [")
                .append(name).append("]").append(" ").append("conId [")
                .append(conId).append("]").append(" ").append("dbid [")
                .append(dbid).append("]").append(" ").append("guid [")
                .append(guid).append("]").append(" ").append("pluggedIn [")
                .append(pluggedIn).append("]").append(" ").append("isApplicationRoot [")
                .append(isApplicationRoot).append("]").append(" ").append("isApplicationPDB [")
                .append(isApplicationPDB).append("]").append(" ").append("isApplicationSeed [")
                .append(isApplicationSeed).append("]").append(" ").append("applicationRootConID [")
                .append(applicationRootConID).append("]").append(" ").append("isApplicationRootClone [")
                .append(isApplicationRootClone).append("]").append(" ").append("isProxyPdb [")
                .append(isProxyPdb).append("]}").toString();
    }

}
