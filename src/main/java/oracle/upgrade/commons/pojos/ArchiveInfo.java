package oracle.upgrade.commons.pojos;

/**
 * POJO to hold Archive information for a given LOG_ARCHIVE_DEST_n in the source database
 */
public class ArchiveInfo {
    //Stores LOG_ARCHIVE_DEST_n including the n
    private String destName;

    //Unless defined as SERVICE, this is a path
    private String destination;

    /*
        Values: VALID/INACTIVE/DEFERRED/ERROR
     */
    private String status;

    //The first archive generator that has to be copied to target
    private long minArchiveGen;

    //Usable space in MB
    private long usableSpaceMB;

    public ArchiveInfo(String destName, String destination, String status, long minArchiveGen, long usableSpaceMB) {
        this.destName = destName;
        this.destination = destination;
        this.status = status;
        this.minArchiveGen = minArchiveGen;
        this.usableSpaceMB = usableSpaceMB;
    }

    public String getDestName() {
        return destName;
    }

    public void setDestName(String destName) {
        this.destName = destName;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getMinArchiveGen() {
        return minArchiveGen;
    }

    public void setMinArchiveGen(long minArchiveGen) {
        this.minArchiveGen = minArchiveGen;
    }

    @Override
    public String toString() {
        return "log_archive_dest [" + destName + "] destination ["+destination+"] status [" + status + "] minArchiveGen ["+minArchiveGen+"] usableSpaceMB [" + usableSpaceMB + "]";
    }
}
