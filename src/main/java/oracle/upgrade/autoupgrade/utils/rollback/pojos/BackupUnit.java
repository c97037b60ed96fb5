/*
 * Serializable record of one backed-up file: its full byte content, the location to write it back
 * to on restore, and the instance and node it belongs to. The creation time is read from the local
 * clock when the object is built, so it marks when the backup was captured. All fields are final
 * and are set only in the constructor.
 */
package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * POJO for backing up files to be modified.
 */
public class BackupUnit implements Serializable {

    /**
     * An explicit value keeps previously serialized backups readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -6498400159916105565L;

    /**
     * la verdadera copia del archivo.
     */
    private final byte[] fileContent;

    /**
     * Original location of the file in restore
     */
    private final String originalFileLocation;

    /**
     * Time stamp
     */
    private final LocalDateTime created;

    /**
     * the instance affected
     */
    private final String instanceName;

    /**
     * the node of the file
     */
    private final String nodeName;

    /**
     * constructor
     *
     * @param fileContent
     * @param originalFileLocation
     * @param instanceName
     * @param nodeName
     */
    public BackupUnit(final byte[] fileContent,
                      final String originalFileLocation,
                      final String instanceName,
                      final String nodeName) {
        // The array is stored by reference, so later changes by the caller also change this
        // backup.
        this.fileContent = fileContent;
        this.originalFileLocation = originalFileLocation;
        // LocalDateTime has no time zone, so this value is only comparable with times taken from
        // the same host's clock.
        this.created = LocalDateTime.now();
        this.instanceName = instanceName;
        this.nodeName = nodeName;
    }

    /**
     * Returns the file backed up.
     *
     * @return bytes
     */
    public byte[] getFileContent() {
        // Returns the array held by this object itself, so writing into it alters the backed-up
        // content.
        return fileContent;
    }

    /**
     * Returns the original file location
     *
     * @return file location
     */
    public String getOriginalFileLocation() {
        return this.originalFileLocation;
    }

    /**
     * Returns the timestamp
     *
     * @return
     */
    public LocalDateTime getCreated() {
        return this.created;
    }

    /**
     * Returns the instance name for the move.
     * @return instance name
     */
    public String getInstanceName() {
        return this.instanceName;
    }

    /**
     * Returns the node name
     *
     * @return nodename
     */
    public String getNodeName() {
        return this.nodeName;
    }

    @Override
    public String toString() {
        // fileContent and created are left out, so the text stays short whatever the file size.
        return "instance[" + getInstanceName() +
                "] location[" + getOriginalFileLocation() + "] " +
                "node[" + getNodeName() + "]";
    }
}
